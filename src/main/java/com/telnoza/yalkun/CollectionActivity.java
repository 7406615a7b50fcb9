package com.telnoza.yalkun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 我的收藏 / 阅读历史列表，点击进入原文。 */
public class CollectionActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(UI.WHITE);
        String kind = getIntent().getStringExtra("kind");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.BG);
        root.addView(UI.header(this, "history".equals(kind) ? "阅读历史" : "我的收藏"), UI.lp(-1, -2));
        TextView status = UI.text(this, "加载中…", 13, UI.T3); status.setPadding(UI.dp(this,16), UI.dp(this,12), 0, UI.dp(this,12));
        root.addView(status);
        ScrollView sv = new ScrollView(this); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list); root.addView(sv, UI.lp(-1, 0, 1));
        setContentView(root);
        Api.get("/v1/me/" + kind, new Api.Callback() {
            public void onOk(String s) { runOnUiThread(() -> {
                JSONArray a = Api.obj(s).optJSONArray("items");
                status.setText(a == null || a.length() == 0 ? "暂无记录" : "共 " + a.length() + " 条");
                for (int i = 0; a != null && i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i); if (o == null) continue;
                    final int id = o.optInt("id");
                    LinearLayout row = UI.row(CollectionActivity.this, o.optString("title"), o.optString("source"));
                    row.setOnClickListener(v -> ArticleActivity.open(CollectionActivity.this, id));
                    list.addView(row);
                }
            }); }
            public void onFail(String m) { runOnUiThread(() -> status.setText("加载失败：" + m)); }
        });
    }

    public static void open(Context c, String kind) { c.startActivity(new Intent(c, CollectionActivity.class).putExtra("kind", kind)); }
}
