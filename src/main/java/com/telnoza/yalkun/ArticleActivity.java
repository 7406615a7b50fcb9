package com.telnoza.yalkun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** 资讯原文页；带 "legal" 键时显示对应的法律条款全文。 */
public class ArticleActivity extends Activity {
    private int id; private TextView title, meta; private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(UI.WHITE);
        id = getIntent().getIntExtra("id", 0);
        String legal = getIntent().getStringExtra("legal");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.WHITE);
        LinearLayout top = UI.header(this, legal == null ? "资讯" : "法律与说明");
        if (legal == null) {
            TextView fav = UI.text(this, "收藏", 14, UI.ACCENT); fav.setOnClickListener(v -> favorite()); top.addView(fav);
        }
        root.addView(top, UI.lp(-1, -2));
        ScrollView sv = new ScrollView(this); LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(UI.dp(this,16), UI.dp(this,14), UI.dp(this,16), UI.dp(this,14));
        title = UI.multiText(this, "加载中…", 19, UI.T1); title.setTypeface(Typeface.DEFAULT_BOLD); body.addView(title);
        meta = UI.text(this, "", 12, UI.T3); meta.setPadding(0, UI.dp(this,8), 0, UI.dp(this,8)); body.addView(meta);
        web = new WebView(this); body.addView(web, UI.lp(-1, -2));
        sv.addView(body); root.addView(sv, UI.lp(-1, 0, 1));
        setContentView(root);
        Api.get(legal == null ? "/v1/feed/" + id : "/v1/legal/" + legal, new Api.Callback() {
            public void onOk(String s) { runOnUiThread(() -> show(Api.obj(s))); }
            public void onFail(String m) { runOnUiThread(() -> title.setText("加载失败：" + m)); }
        });
    }

    private void show(JSONObject o) {
        title.setText(o.optString("title"));
        long t = o.optLong("published_at", 0);
        meta.setText(o.optString("source") + (t > 0 ? "  ·  " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date(t * 1000)) : ""));
        web.loadDataWithBaseURL(null, "<body style='color:#151922;font-size:16px;line-height:1.8'>" + o.optString("content").replace("\n", "<br>") + "</body>", "text/html", "UTF-8", null);
    }

    private void favorite() {
        if (!new Prefs(this).isLogin()) { Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show(); return; }
        Api.post("/v1/favorites", Api.body("article_id", id), new Api.Callback() {
            public void onOk(String s) { runOnUiThread(() -> Toast.makeText(ArticleActivity.this, "已收藏", Toast.LENGTH_SHORT).show()); }
            public void onFail(String m) { runOnUiThread(() -> Toast.makeText(ArticleActivity.this, "收藏失败：" + m, Toast.LENGTH_SHORT).show()); }
        });
    }

    public static void open(Context c, int id) { c.startActivity(new Intent(c, ArticleActivity.class).putExtra("id", id)); }
}
