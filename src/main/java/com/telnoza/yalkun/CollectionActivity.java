package com.telnoza.yalkun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** 我的收藏 / 阅读历史列表，点击进入原文。 */
public class CollectionActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(UI.WHITE);
        String kind = getIntent().getStringExtra("kind");
        ListPage page = new ListPage(this, UI.header(this, "history".equals(kind) ? "阅读历史" : "我的收藏"), "/v1/me/" + kind, "暂无记录", "条") {
            @Override void addRow(JSONObject o) {
                final int id = o.optInt("id");
                LinearLayout row = UI.row(c, o.optString("title"), o.optString("source"));
                row.setOnClickListener(v -> ArticleActivity.open(c, id));
                list.addView(row);
            }
        };
        setContentView(page);
        page.onShow();
    }

    public static void open(Context c, String kind) { c.startActivity(new Intent(c, CollectionActivity.class).putExtra("kind", kind)); }
}
