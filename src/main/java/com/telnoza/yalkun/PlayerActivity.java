package com.telnoza.yalkun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.json.JSONObject;

/** 视频播放：直接播放 url；url 为空时按视频 id 与集数向服务器取地址。登录后离开时上报进度。 */
public class PlayerActivity extends Activity {
    private VideoView video; private TextView head; private String title; private int vid, ep;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(0xFF000000);
        title = getIntent().getStringExtra("title"); if (title == null) title = "视频";
        vid = getIntent().getIntExtra("video_id", 0); ep = getIntent().getIntExtra("episode", 1);
        String url = getIntent().getStringExtra("url");
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF000000);
        LinearLayout top = UI.header(this, title); head = (TextView) top.getChildAt(1);
        root.addView(top, UI.lp(-1, -2));
        FrameLayout box = new FrameLayout(this);
        video = new VideoView(this); MediaController mc = new MediaController(this); mc.setAnchorView(video); video.setMediaController(mc);
        box.addView(video, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        root.addView(box, UI.lp(-1, 0, 1));
        setContentView(root);
        if (url != null && url.length() > 0) play(url);
        else Api.get("/v1/videos/" + vid + "?episode=" + ep, new Api.Callback() {
            public void onOk(String s) { runOnUiThread(() -> {
                JSONObject o = Api.obj(s); title = o.optString("title", title); head.setText(title); play(o.optString("url"));
            }); }
            public void onFail(String m) { runOnUiThread(() -> Toast.makeText(PlayerActivity.this, "播放失败：" + m, Toast.LENGTH_SHORT).show()); }
        });
    }

    private void play(String url) { video.setVideoURI(Uri.parse(url)); video.start(); }

    @Override protected void onPause() {
        super.onPause();
        if (vid <= 0 || !new Prefs(this).isLogin()) return;
        long d = video.getDuration(), pos = video.getCurrentPosition();
        int pct = d > 0 ? (int) Math.min(100, pos * 100 / d) : 0;
        video.pause();
        Api.post("/v1/play/progress", Api.body("video_id", vid, "episode_no", ep, "title", title, "percent", pct), new Api.Callback() {
            public void onOk(String s) { }
            public void onFail(String m) { }
        });
    }

    public static void open(Context c, String title, String url) { open(c, title, url, 0, 1); }
    public static void open(Context c, String title, String url, int videoId) { open(c, title, url, videoId, 1); }
    public static void open(Context c, String title, String url, int videoId, int episode) {
        c.startActivity(new Intent(c, PlayerActivity.class).putExtra("title", title).putExtra("url", url).putExtra("video_id", videoId).putExtra("episode", episode));
    }
}
