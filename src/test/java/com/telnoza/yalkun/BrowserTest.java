/*
 * Drives the browser's entry points on Robolectric: the home search field, the QR scan flow and
 * the global search page with its history chips. Each test may change the server's seed data or
 * stop the server, then follows the Intent the app fires into the next activity with Base.started
 * and checks either the URL that activity's WebView last loaded or the extras it was given. The
 * tests that depend on a search engine first wait until Prefs holds the engine from the server's
 * browser config, because the expected search URL is built from it.
 */
package com.telnoza.yalkun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

import org.junit.Test;

public class BrowserTest extends Base {
    /**
     * Reads, through Robolectric's WebView shadow, the URL last passed to loadUrl on the
     * activity's first WebView; it is null until something has been loaded.
     */
    static String loaded(Activity b) { return shadowOf(one(b, WebView.class)).getLastLoadedUrl(); }

    @Test public void browserLoadsUrlsAndSearchesWordsWithTheServersEngine() throws Exception {
        // The seed is changed before main() so that the browser config fetched at startup already
        // carries this engine; the waitFor on the next line confirms Prefs stored it.
        srv.seed.getJSONObject("browser_config").put("search_engine", "baidu");
        MainActivity a = main(); waitFor(() -> "baidu".equals(new Prefs(a).getSearchEngine()));
        click(a, "  搜索或输入网址");
        BrowserActivity b = started(BrowserActivity.class);
        EditText e = one(b, EditText.class);
        // The test expects the address field to have focus and nothing to be loaded before the
        // first press of 前往.
        assertTrue(e.isFocused()); assertNull(loaded(b));
        // Empty input is expected to give a toast and no load.
        click(b, "前往"); waitToast("请输入网址或关键词");
        e.setText("example.org"); click(b, "前往");
        assertEquals("https://example.org", loaded(b));
        // Text containing a space is treated as a query: it is expected to go to the configured
        // engine's search URL, with the words escaped by Uri.encode.
        e.setText("云帆 浏览器"); click(b, "前往");
        assertEquals("https://www.baidu.com/s?wd=" + Uri.encode("云帆 浏览器"), loaded(b));
    }

    @Test public void scanOpensTheDecodedTextOrSaysNoCodeWasFound() throws Exception {
        srv.seed.getJSONObject("browser_config").put("search_engine", "google");
        MainActivity a = main(); waitFor(() -> "google".equals(new Prefs(a).getSearchEngine()));
        // The camera permission is granted up front, so QRActivity is expected to go straight to
        // the capture Intent.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        String words = "明天十点 码头集合", search = "https://www.google.com/search?q=" + Uri.encode(words);
        // Three rounds: a URL, plain words, and null, which means a blank white image that
        // contains no code.
        for (String code : new String[]{"https://example.org/qr", words, null}) {
            click(a, "⌗");
            QRActivity q = started(QRActivity.class);
            Intent cap = shadowOf(q).getNextStartedActivity();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cap.getAction());
            // The bitmap starts all white, so only the QR modules painted below are dark.
            Bitmap bm = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888); bm.eraseColor(0xFFFFFFFF);
            if (code != null) {
                // The UTF-8 hint lets the Chinese text survive encoding. The loop maps pixel index
                // i to x = i % 160 and y = i / 160, so i = 321 is x 1, y 2.
                BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 160, 160, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
                for (int i = 0; i < 160 * 160; i++) if (m.get(i % 160, i / 160)) bm.setPixel(i % 160, i / 160, 0xFF000000);
            }
            // The bitmap goes back as the "data" extra, which is how a camera returns a thumbnail
            // for ACTION_IMAGE_CAPTURE when no output URI is given.
            shadowOf(q).receiveResult(cap, Activity.RESULT_OK, new Intent().putExtra("data", bm));
            // QRActivity is expected to finish after any result, whether or not a code was found.
            assertTrue(q.isFinishing());
            // A decoded URL is expected to open as it is; decoded plain words are expected to open
            // the google search URL for those words.
            if (code == null) waitToast("未识别到二维码");
            else assertEquals(words.equals(code) ? search : code, loaded(started(BrowserActivity.class)));
        }
    }

    @Test public void globalSearchListsAndRoutesFourSectionsAndRefusesAnEmptyQuery() throws Exception {
        // Tab 4 holds the 全局搜索 row. tap clicks the label's parent row, not the label itself.
        MainActivity a = main(); a.switchTab(4);
        tap(a, "全局搜索");
        SearchActivity s = started(SearchActivity.class);
        click(s, "搜索"); waitToast("请输入关键词");
        one(s, EditText.class).setText("浏览器"); click(s, "搜索");
        ListView l = one(s, ListView.class);
        // The test expects exactly one row for each of the four sections the server returns: web,
        // feed, videos and files.
        waitFor(() -> l.getAdapter().getCount() == 4);
        // Row 0 is a web site and is expected to open its seed URL in BrowserActivity.
        l.performItemClick(null, 0, 0);
        assertEquals(srv.seed.getJSONArray("sites").getJSONObject(0).getString("url"), loaded(started(BrowserActivity.class)));
        l.performItemClick(null, 1, 1);
        // The article row is expected to carry article id 1.
        assertEquals(1, started(ArticleActivity.class).getIntent().getIntExtra("id", 0));
        l.performItemClick(null, 2, 2);
        // The video row's relative first-episode path is expected to arrive made absolute against
        // the server's own base.
        assertEquals("http://127.0.0.1:" + srv.port() + "/media/privacy-1.mp4", started(PlayerActivity.class).getIntent().getStringExtra("url"));
        l.performItemClick(null, 3, 3);
        // A file row is expected to show only a toast naming the file.
        waitToast("文件：浏览器使用说明.txt");
    }

    @Test public void searchHistoryChipsReSearchAreRemovedAndClearedAndFailureSearchesTheWeb() {
        MainActivity a = main(); a.switchTab(4);
        tap(a, "全局搜索");
        SearchActivity s = started(SearchActivity.class);
        // Each of these two searches is expected to be recorded as a history chip.
        for (String q : new String[]{"浏览器", "天气"}) { one(s, EditText.class).setText(q); click(s, "搜索"); }
        // The search page is reopened from MainActivity, so the new SearchActivity has to read the
        // chips saved by the one before it.
        tap(a, "全局搜索");
        SearchActivity s2 = started(SearchActivity.class);
        assertNotNull(text(s2, "天气"));
        // Clicking a chip is expected to run that search again, filling the four-row list.
        click(s2, "浏览器");
        ListView l = one(s2, ListView.class);
        waitFor(() -> l.getAdapter().getCount() == 4);
        tap(a, "全局搜索");
        SearchActivity s3 = started(SearchActivity.class);
        // A long click is expected to remove just that one chip.
        text(s3, "天气").performLongClick();
        waitToast("已删除「天气」");
        assertNull(text(s3, "天气")); assertNotNull(text(s3, "浏览器"));
        click(s3, "清空");
        // After 清空, the 最近搜索 heading is expected to disappear together with the chips.
        assertNull(text(s3, "最近搜索"));
        // With the server stopped, a failed search is expected to fall back to a web search in the
        // browser.
        srv.stop();
        one(s3, EditText.class).setText("云帆"); click(s3, "搜索");
        // peek leaves the Intent queued, so started() can still take it afterwards.
        waitFor(() -> shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals("https://www.bing.com/search?q=" + Uri.encode("云帆"), started(BrowserActivity.class).getIntent().getStringExtra("url"));
    }
}
