/*
 * Checks the home tab: the five bottom tabs, the recommended feed and how it is cached, category
 * chips that filter the feed, the continue-watching card and the shortcut grid. Feed rows are read
 * straight from the ListView adapter as HomePage.FeedItem, and a row whose id is not positive
 * counts as a placeholder rather than loaded data. Offline cases stop the server, or point
 * api_base at a port nobody listens on, and then check what FeedCache holds and which toast was
 * shown.
 */
package com.telnoza.yalkun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends Base {
    static HomePage.FeedItem row(MainActivity a, int i) { return (HomePage.FeedItem) one(a, ListView.class).getAdapter().getItem(i); }
    static int rows(MainActivity a) { return one(a, ListView.class).getAdapter().getCount(); }
    /**
     * loaded is true only when the first row has a positive id; the error row checked below uses
     * id -2.
     */
    static boolean loaded(MainActivity a) { return rows(a) > 0 && row(a, 0).id > 0; }

    @Test public void startShowsFiveTabsAndTheHomeFeedWithNoUpdateToast() {
        MainActivity a = main();
        for (String t : new String[]{"首页", "视频", "AI", "云盘", "我的"}) assertNotNull(t, text(a, t));
        assertTrue(one(a, HomePage.class).isShown());
        waitFor(() -> loaded(a));
        assertEquals("央行公布最新利率", row(a, 0).title);
        // The test expects no toast at all at startup, so neither an update notice nor an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void feedIsCachedAndFailureShowsTheCacheOrTheErrorRow() {
        MainActivity a = main(); waitFor(() -> loaded(a));
        assertEquals(4, rows(a));
        // The four rows are expected to be stored in the 推荐 cache as well.
        assertEquals(4, new FeedCache(a).getList("推荐").length());
        one(a, ListView.class).performItemClick(null, 0, 0);
        // The first row is expected to be article 3. The server sorts the feed by published_at,
        // newest first.
        assertEquals(3, started(ArticleActivity.class).getIntent().getIntExtra("id", 0));
        srv.stop();
        // A fresh activity with the server down is expected to show the cached rows and the
        // offline toast.
        MainActivity b = main();
        assertEquals("央行公布最新利率", row(b, 0).title);
        waitToast("网络不可用，显示本地缓存内容");
        // With the cache emptied, the same failure is expected to give a single 加载失败 row with id
        // -2.
        new FeedCache(b).saveList("推荐", new org.json.JSONArray());
        MainActivity c = main();
        waitFor(() -> row(c, 0).id == -2);
        assertTrue(row(c, 0).title.startsWith("加载失败"));
    }

    @Test public void serverCategoriesAreTabsThatFilterTheFeed() throws Exception {
        MainActivity a = main();
        // text() matches by prefix and may find a row whose source starts with 科技. Requiring a
        // length of 2 makes sure the match is the chip itself.
        waitFor(() -> loaded(a) && text(a, "科技").getText().length() == 2);  // the tab, not a row's source
        text(a, "科技").performClick();
        waitFor(() -> rows(a) == 2 && loaded(a));
        for (int i = 0; i < 2; i++) assertEquals("科技", row(a, i).category);
        // 财经's reply, held by the server until 科技 is tapped again (offline), fills 财经's cache alone.
        int dead; try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { dead = s.getLocalPort(); }
        // StubServer.handle is synchronized on the server, so while this block holds srv the 财经
        // request blocks at the entry to handle. waitFor spots it as a BLOCKED thread. api_base is
        // then moved to the dead port and 科技 fails at once. When the block ends, the held 財经 reply
        // completes and must fill only 财经's cache.
        synchronized (srv) {
            text(a, "财经").performClick();
            waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED && java.util.Arrays.toString(e.getValue()).contains("StubServer.handle")));
            prefs().edit().putString("api_base", "http://127.0.0.1:" + dead).commit();
            text(a, "科技").performClick();
        }
        waitFor(() -> new FeedCache(a).getList("财经").length() == 2);
        waitToast("网络不可用");
        // The late 财经 reply must not overwrite the 科技 cache.
        for (int i = 0; i < 2; i++) assertEquals("科技", new FeedCache(a).getList("科技").getJSONObject(i).getString("category"));
    }

    @Test public void continueWatchingShowsRecentPlaysAndACardPlaysThatEpisode() {
        MainActivity a = loggedIn();
        // call goes through Api, so the progress is posted as the user logged in just above.
        call("POST", "/v1/play/progress", Api.body("video_id", 1, "episode_no", 2, "title", "浏览器隐私设置入门", "percent", 25));
        a.switchTab(0);
        // The card text combines the percent and the episode number from the posted progress.
        waitFor(() -> text(a, "看到 25%  ·  第2集") != null);
        ((View) text(a, "浏览器隐私设置入门").getParent()).performClick();
        VideoView v = one(started(PlayerActivity.class), VideoView.class);
        waitFor(() -> shadowOf(v).getVideoURIString() != null);
        // The card is expected to play the episode it names, episode 2, not the first episode.
        assertEquals("http://127.0.0.1:" + srv.port() + "/media/privacy-2.mp4", shadowOf(v).getVideoURIString());
    }

    @Test public void gridSwitchesTabsAndNewsReloadsRecommended() {
        MainActivity a = main(); waitFor(() -> loaded(a) && text(a, "财经").getText().length() == 2);
        GridView g = one(a, GridView.class);
        // Grid items 0 to 2 are expected to switch to the AI, video and cloud pages.
        g.performItemClick(null, 0, 0); assertTrue(one(a, AIPage.class).isShown());
        g.performItemClick(null, 1, 1); assertTrue(one(a, VideoPage.class).isShown());
        g.performItemClick(null, 2, 2); assertTrue(one(a, CloudPage.class).isShown());
        a.switchTab(0);
        text(a, "财经").performClick(); waitFor(() -> rows(a) == 2 && loaded(a));
        // Grid item 3 is expected to reload the recommended feed, going from the two 财经 rows back
        // to all four.
        g.performItemClick(null, 3, 3);
        waitFor(() -> rows(a) == 4 && loaded(a));
    }
}
