/*
 * Checks that a video row plays its first episode and that pausing the player posts the watched
 * percent, and that an episode the server does not have gives a failure toast.
 */
package com.telnoza.yalkun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import org.junit.Test;

public class VideoTest extends Base {
    @Test public void videoTabRowPlaysItsUrlAndLeavingPostsProgress() {
        MainActivity a = loggedIn(); a.switchTab(1);
        waitFor(() -> text(a, "城市夜景延时摄影") != null);
        assertNotNull(text(a, "云帆视频  ·  教程"));
        ((View) text(a, "浏览器隐私设置入门").getParent().getParent()).performClick();
        // The row's grandparent view is clicked because the title sits two levels inside the
        // clickable row.
        VideoView v = one(started(PlayerActivity.class), VideoView.class);
        assertEquals("http://127.0.0.1:" + srv.port() + "/media/privacy-1.mp4", shadowOf(v).getVideoURIString());
        // A duration of 200000 ms with the position at 80000 ms gives 40 percent.
        shadowOf(v).setDuration(200000); v.seekTo(80000);
        // Pausing the activity is expected to post the progress; waitFor keeps asking the server's
        // recent list until it shows 40.
        ctl.pause();
        waitFor(() -> call("GET", "/v1/play/recent?limit=8", null).contains("\"percent\":40"));
    }

    @Test public void playerSaysSoWhenTheEpisodeCannotBeFetched() {
        MainActivity a = main();
        // Episode 9 is beyond the video's episode list, so the server answers 404 with 剧集不存在.
        PlayerActivity.open(a, "浏览器隐私设置入门", "", 1, 9);
        started(PlayerActivity.class);
        waitToast("播放失败：剧集不存在");
    }
}
