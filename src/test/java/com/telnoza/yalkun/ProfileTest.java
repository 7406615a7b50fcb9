/*
 * Covers the profile tab: the stats badges and capacity bar, reading history and favourites,
 * downloads opened through the FileProvider, clearing the cache, the legal texts and account
 * deletion. Tests that need the server's answers log in as demo and read expected titles and texts
 * from srv.seed. Expected row titles come from the home feed's adapter, through HomeTest's
 * helpers.
 */
package com.telnoza.yalkun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileTest extends Base {
    @Test public void statsFillTheBadgesAndTheCapacityBar() throws Exception {
        // up() serves stubs/data, so these are the same files the server counts as used bytes.
        // Setting the quota to four times that gives 25 percent: for example, 1000 bytes used and
        // a 4000-byte quota make 25.
        long used = 0; for (File f : new File("stubs/data/files").listFiles()) used += f.length();
        srv.seed.getJSONArray("users").getJSONObject(0).put("quota", used * 4);
        MainActivity a = loggedIn(); a.switchTab(4);
        ProgressBar bar = all(one(a, ProfilePage.class), ProgressBar.class).get(0);
        waitFor(() -> bar.getProgress() == 25);
        // The test expects some badge to read 3.
        assertNotNull(text(a, "3"));
    }

    @Test public void articlesAreReadFavouredAndListedInCollections() throws Exception {
        MainActivity a = main(); waitFor(() -> HomeTest.loaded(a));
        ListView feed = one(a, ListView.class);
        feed.performItemClick(null, 0, 0);
        ArticleActivity art = started(ArticleActivity.class);
        // Favouriting before login is expected to be refused with 请先登录.
        click(art, "收藏"); waitToast("请先登录");
        login(a, "demo", "123456"); waitFor(() -> new Prefs(a).isLogin());
        // Row 1 is opened before row 0. The server puts each newly read article at the front of
        // the history, so row 0 ends up first.
        for (int i = 1; i >= 0; i--) {
            feed.performItemClick(null, i, i);
            ArticleActivity r = started(ArticleActivity.class);
            String title = HomeTest.row(a, i).title;
            waitFor(() -> text(r, title) != null);
            assertNotNull(text(r, HomeTest.row(a, i).source + "  ·  "));
            // The seed article is looked up at index id - 1. This relies on seed article ids being
            // their position plus one.
            String content = srv.seed.getJSONArray("articles").getJSONObject(HomeTest.row(a, i).id - 1).getString("content");
            // The article page is expected to carry the content with each newline turned into
            // <br>.
            assertTrue(shadowOf(one(r, WebView.class)).getLastLoadDataWithBaseURL().data.contains(content.replace("\n", "<br>")));
            if (i == 0) { click(r, "收藏"); waitToast("已收藏"); }
        }
        a.switchTab(4);
        tap(a, "阅读历史");
        CollectionActivity h = started(CollectionActivity.class);
        // Both articles read above are expected to be in the history, and only the favourited one
        // is expected in 我的收藏.
        waitFor(() -> text(h, "共 2 条") != null);
        assertNotNull(text(h, HomeTest.row(a, 0).title));
        tap(h, HomeTest.row(a, 1).title);
        assertEquals(HomeTest.row(a, 1).id, started(ArticleActivity.class).getIntent().getIntExtra("id", 0));
        tap(a, "我的收藏");
        CollectionActivity f = started(CollectionActivity.class);
        waitFor(() -> text(f, "共 1 条") != null);
        assertNotNull(text(f, HomeTest.row(a, 0).title));
    }

    @Test public void downloadsAreListedOpenedThroughTheFileProviderAndDeleted() throws Exception {
        MainActivity a = main(); a.switchTab(4);
        File f = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        // An empty file is enough, because the test only checks how the file is listed, opened and
        // deleted.
        f.getParentFile().mkdirs(); new FileOutputStream(f).close();
        tap(a, "下载管理");
        DownloadActivity d = started(DownloadActivity.class);
        tap(d, "notes.txt");
        Intent open = shadowOf(d).getNextStartedActivity();
        // The open Intent is expected to use a content URI from the app's FileProvider authority,
        // typed from the file's extension.
        assertEquals("com.telnoza.yalkun.fileprovider", open.getData().getAuthority());
        assertEquals("text/plain", open.getType());
        ((android.view.View) text(d, "notes.txt").getParent()).performLongClick();
        // The long click on the row above is expected to delete the file and show the empty state.
        assertFalse(f.exists());
        assertNotNull(text(d, "暂无下载"));
    }

    @Test public void clearCacheEmptiesTheFeedCacheAndLegalEntriesOpenTheirTexts() throws Exception {
        MainActivity a = main(); waitFor(() -> HomeTest.loaded(a));
        a.switchTab(4);
        tap(a, "清理缓存");
        // 清理缓存 is expected to empty the 推荐 feed cache that was filled when the home tab loaded.
        assertEquals(0, new FeedCache(a).getList("推荐").length());
        // These keys follow the order of the items in the 隐私政策 dialog, so item i is expected to
        // open legal key i.
        String[] keys = {"privacy", "terms", "permissions", "contact", "account_delete"};
        for (int i = 0; i < 5; i++) {
            click(a, "  隐私政策");
            shadowOf(dialog()).clickOnItem(i);
            ArticleActivity r = started(ArticleActivity.class);
            String title = srv.seed.getJSONObject("legal").getJSONObject(keys[i]).getString("title");
            waitFor(() -> text(r, title) != null);
            // Legal texts open in ArticleActivity but are expected to have no 收藏 button.
            assertNull(text(r, "收藏"));
        }
    }

    @Test public void deleteAccountNeedsLoginAndTwoConfirmations() {
        MainActivity a = main(); a.switchTab(4);
        // Deleting the account is expected to need login first.
        tap(a, "账号注销"); waitToast("请先登录");
        login(a, "demo", "123456"); waitFor(() -> text(a, "小帆") != null);
        tap(a, "账号注销");
        // The first confirmation is expected to open a second dialog, and the wait lets it show
        // before it is confirmed too.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); waitFor(() -> dialog().isShowing());
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(a, "点击登录") != null);
        assertFalse(new Prefs(a).isLogin());
        // After deletion the server has dropped the user, so logging in again with the same
        // password fails.
        assertEquals("fail: 账号或密码错误", call("POST", "/v1/auth/login", Api.body("account", "demo", "password", "123456")));
    }
}
