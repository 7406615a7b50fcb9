package com.telnoza.yalkun;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** 视频标签：/v1/videos 列表，点击播放。 */
public class VideoPage extends ListPage {
    public VideoPage(Context ctx) { super(ctx, bar(ctx, "视频"), "/v1/videos", "暂无视频", "项"); }

    @Override void addRow(JSONObject o) {
        final String title = o.optString("title"), url = o.optString("url"); final int id = o.optInt("id");
        LinearLayout h = new LinearLayout(c); h.setBackgroundColor(UI.WHITE); h.setPadding(UI.dp(c,12), UI.dp(c,8), 0, UI.dp(c,8));
        ImageView cov = new ImageView(c); cov.setScaleType(ImageView.ScaleType.CENTER_CROP); cov.setBackground(UI.round(0xFFE8EDF6, 6, c));
        if (o.optString("cover").length() > 0) ImageLoader.load(o.optString("cover"), cov);
        h.addView(cov, UI.lp(UI.dp(c,96), UI.dp(c,54)));
        h.addView(UI.row(c, title, o.optString("platform") + "  ·  " + o.optString("category")), UI.lp(0, -2, 1));
        h.setOnClickListener(v -> PlayerActivity.open(c, title, url, id));
        LinearLayout.LayoutParams p = UI.lp(-1, -2); p.bottomMargin = 1; list.addView(h, p);
    }
}
