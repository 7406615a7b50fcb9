package com.telnoza.yalkun;

import android.content.Context;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** AI 标签：对话记录 + 输入框，问题发往 /v1/ai/chat，回答追加在下方。 */
public class AIPage extends LinearLayout {
    private final Context c; private final LinearLayout msgs; private final EditText input;

    public AIPage(Context ctx) {
        super(ctx); c = ctx; setOrientation(VERTICAL); setBackgroundColor(UI.BG);
        addView(ListPage.bar(ctx, "AI 助手"), UI.lp(-1, -2));
        ScrollView sv = new ScrollView(ctx); msgs = new LinearLayout(ctx); msgs.setOrientation(VERTICAL);
        msgs.setPadding(UI.dp(ctx,12), UI.dp(ctx,8), UI.dp(ctx,12), UI.dp(ctx,8));
        sv.addView(msgs, new FrameLayout.LayoutParams(-1, -2)); addView(sv, UI.lp(-1, 0, 1));
        LinearLayout in = new LinearLayout(ctx); in.setGravity(Gravity.CENTER_VERTICAL); in.setBackgroundColor(UI.WHITE);
        in.setPadding(UI.dp(ctx,12), UI.dp(ctx,8), UI.dp(ctx,12), UI.dp(ctx,8));
        input = new EditText(ctx); input.setHint("有什么想问的？"); input.setTextSize(14); input.setBackground(UI.round(0xFFF2F4F8, 18, ctx));
        input.setPadding(UI.dp(ctx,14), UI.dp(ctx,9), UI.dp(ctx,14), UI.dp(ctx,9)); in.addView(input, UI.lp(0, -2, 1));
        TextView send = UI.text(ctx, "发送", 14, UI.ACCENT); send.setPadding(UI.dp(ctx,12), 0, 0, 0); send.setOnClickListener(v -> send());
        in.addView(send); addView(in, UI.lp(-1, -2));
    }

    private void send() {
        String q = input.getText().toString().trim();
        if (q.isEmpty()) { Toast.makeText(c, "请输入问题", Toast.LENGTH_SHORT).show(); return; }
        input.setText(""); bubble(q, true);
        Api.post("/v1/ai/chat", Api.body("message", q), new Api.Callback() {
            public void onOk(String s) { post(() -> bubble(Api.obj(s).optString("reply"), false)); }
            public void onFail(String m) { post(() -> bubble("请求失败：" + m, false)); }
        });
    }

    private void bubble(String s, boolean mine) {
        TextView t = UI.multiText(c, s, 14, mine ? UI.WHITE : UI.T1); t.setBackground(UI.round(mine ? UI.ACCENT : UI.WHITE, 12, c));
        t.setPadding(UI.dp(c,12), UI.dp(c,8), UI.dp(c,12), UI.dp(c,8));
        LinearLayout.LayoutParams p = UI.lp(-2, -2); p.gravity = mine ? Gravity.END : Gravity.START; p.topMargin = UI.dp(c, 8);
        msgs.addView(t, p);
    }
}
