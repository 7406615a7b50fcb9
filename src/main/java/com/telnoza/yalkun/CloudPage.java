package com.telnoza.yalkun;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** 云盘标签：/v1/files 列表，点击文件进入预览。 */
public class CloudPage extends ListPage {
    public CloudPage(Context ctx) { super(ctx, bar(ctx, "云盘"), "/v1/files", "云盘暂无文件", "项"); }

    @Override void addRow(JSONObject o) {
        final String name = o.optString("name"); final int id = o.optInt("id"); boolean dir = o.optBoolean("is_dir");
        LinearLayout row = UI.row(c, name, dir ? "文件夹" : Formatter.formatShortFileSize(c, o.optLong("size")));
        if (!dir) row.setOnClickListener(v -> PreviewActivity.open(c, id, name));
        list.addView(row);
    }
}
