package com.telnoza.yalkun;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** 主界面：页面区 + 底部五个标签（首页、视频、AI、云盘、我的）。 */
public class MainActivity extends Activity {
    private FrameLayout area; private LinearLayout bar;
    private final View[] pages = new View[5];

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(UI.WHITE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.BG);
        area = new FrameLayout(this); root.addView(area, UI.lp(-1, 0, 1));
        View line = new View(this); line.setBackgroundColor(UI.LINE); root.addView(line, UI.lp(-1, 1));
        bar = new LinearLayout(this); bar.setBackgroundColor(UI.WHITE); bar.setPadding(0, UI.dp(this,6), 0, UI.dp(this,6));
        String[] names = {"首页","视频","AI","云盘","我的"};
        int[] icons = {R.drawable.ic_nav_home,R.drawable.ic_nav_video,R.drawable.ic_nav_ai,R.drawable.ic_nav_cloud,R.drawable.ic_nav_profile};
        for (int i = 0; i < 5; i++) {
            final int k = i;
            LinearLayout tab = new LinearLayout(this); tab.setOrientation(LinearLayout.VERTICAL); tab.setGravity(Gravity.CENTER);
            ImageView iv = new ImageView(this); iv.setImageResource(icons[i]); tab.addView(iv, UI.lp(UI.dp(this,22), UI.dp(this,22)));
            tab.addView(UI.text(this, names[i], 10, UI.T2), UI.lp(-2, -2));
            tab.setOnClickListener(v -> switchTab(k));
            bar.addView(tab, UI.lp(0, -2, 1));
        }
        root.addView(bar, UI.lp(-1, -2));
        setContentView(root);
        switchTab(0);
        new UpdateChecker(this, false).check();
    }

    /** 切换到第 i 个标签：按需创建页面，高亮标签，调用页面的 onShow()。 */
    public void switchTab(int i) {
        if (pages[i] == null) {
            pages[i] = i == 0 ? new HomePage(this) : i == 1 ? new VideoPage(this) : i == 2 ? new AIPage(this) : i == 3 ? new CloudPage(this) : new ProfilePage(this);
            area.addView(pages[i], new FrameLayout.LayoutParams(-1, -1));
        }
        for (int k = 0; k < 5; k++) {
            if (pages[k] != null) pages[k].setVisibility(k == i ? View.VISIBLE : View.GONE);
            LinearLayout tab = (LinearLayout) bar.getChildAt(k); int col = k == i ? UI.ACCENT : UI.T3;
            ((ImageView) tab.getChildAt(0)).setColorFilter(col); ((TextView) tab.getChildAt(1)).setTextColor(col);
        }
        View p = pages[i];
        if (p instanceof HomePage) ((HomePage) p).onShow();
        else if (p instanceof ListPage) ((ListPage) p).onShow();
        else if (p instanceof ProfilePage) ((ProfilePage) p).onShow();
    }

    /** 登录框：账号 + 密码，成功后保存令牌与用户并刷新"我的"页。 */
    public void gotoLogin() {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(UI.dp(this,20), UI.dp(this,8), UI.dp(this,20), 0);
        final EditText acc = new EditText(this); acc.setHint("账号"); acc.setSingleLine(true); box.addView(acc);
        final EditText pwd = new EditText(this); pwd.setHint("密码"); pwd.setSingleLine(true);
        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); box.addView(pwd);
        new AlertDialog.Builder(this).setTitle("登录").setView(box)
            .setPositiveButton("登录", (d, w) -> {
                String a = acc.getText().toString().trim(), p = pwd.getText().toString();
                if (a.isEmpty() || p.isEmpty()) { Toast.makeText(this, "请输入账号和密码", Toast.LENGTH_SHORT).show(); return; }
                Api.post("/v1/auth/login", Api.body("account", a, "password", p), new Api.Callback() {
                    public void onOk(String body) { runOnUiThread(() -> {
                        JSONObject o = Api.obj(body); JSONObject u = o.optJSONObject("user");
                        new Prefs(MainActivity.this).setLogin(o.optString("token"), u == null ? "{}" : u.toString());
                        Toast.makeText(MainActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                        if (pages[4] != null) ((ProfilePage) pages[4]).onShow();
                    }); }
                    public void onFail(String m) { runOnUiThread(() -> Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show()); }
                });
            })
            .setNegativeButton("取消", null).show();
    }
}
