package com.telnoza.yalkun;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 列表页：顶栏 + 状态行 + 列表；每次 onShow 拉取 path 的 items，逐条交给 addRow。标签页与收藏/历史页共用。 */
abstract class ListPage extends LinearLayout {
    protected final Context c; protected final LinearLayout list; private final TextView status; private final String path, empty, unit;

    ListPage(Context ctx, View top, String path, String empty, String unit) {
        super(ctx); c = ctx; this.path = path; this.empty = empty; this.unit = unit;
        setOrientation(VERTICAL); setBackgroundColor(UI.BG);
        addView(top, UI.lp(-1, -2));
        status = UI.text(ctx, "", 13, UI.T3); status.setPadding(UI.dp(ctx,16), UI.dp(ctx,10), 0, UI.dp(ctx,10)); addView(status);
        ScrollView sv = new ScrollView(ctx); list = new LinearLayout(ctx); list.setOrientation(VERTICAL);
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2)); addView(sv, UI.lp(-1, 0, 1));
    }

    /** 白底粗体标题栏。 */
    static TextView bar(Context c, String title) {
        TextView t = UI.text(c, title, 17, UI.T1); t.setTypeface(Typeface.DEFAULT_BOLD); t.setBackgroundColor(UI.WHITE);
        t.setPadding(UI.dp(c,18), UI.dp(c,14), UI.dp(c,18), UI.dp(c,14));
        return t;
    }

    public void onShow() {
        status.setText("加载中…");
        Api.get(path, new Api.Callback() {
            public void onOk(String s) { post(() -> {
                JSONArray a = Api.obj(s).optJSONArray("items"); list.removeAllViews();
                status.setText(a == null || a.length() == 0 ? empty : "共 " + a.length() + " " + unit);
                for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) addRow(a.optJSONObject(i));
            }); }
            public void onFail(String m) { post(() -> status.setText("加载失败：" + m)); }
        });
    }

    abstract void addRow(JSONObject o);
}
