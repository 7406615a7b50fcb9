/*
 * Covers the cloud drive tab's file list and its per-kind previews, and the AI tab's question and
 * reply. The drive test serves a private copy of the seed data with six named files. It relies on
 * the server giving each file an id equal to its place in the name-sorted folder listing, which is
 * why the expected file URLs end in 1 to 6.
 */
package com.telnoza.yalkun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CloudAiTest extends Base {
    static String page(PreviewActivity p) {
        // Returns the data last passed to loadDataWithBaseURL, or "" when nothing has been passed
        // yet, so the contains checks that poll it never see null.
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL d = shadowOf(one(p, WebView.class)).getLastLoadDataWithBaseURL();
        return d == null ? "" : d.data;
    }

    @Test public void cloudTabListsFilesAndEachPreviewShowsItsKind() throws Exception {
        // The server sorts the files by name, so clip.mp4 gets id 1, notes.txt 2, paper.pdf 3,
        // photo.png 4, report.docx 5 and song.mp3 6.
        File d = Files.createTempDirectory("data").toFile(); new File(d, "files").mkdir();
        Files.copy(new File("stubs/data/seed.json").toPath(), new File(d, "seed.json").toPath());
        for (String n : new String[]{"clip.mp4", "notes.txt", "paper.pdf", "photo.png", "report.docx", "song.mp3"})
            Files.write(new File(d, "files/" + n).toPath(), ("内容 " + n).getBytes("UTF-8"));
        serve(d);
        String files = "http://127.0.0.1:" + srv.port() + "/files/";
        MainActivity a = main(); a.switchTab(3);
        waitFor(() -> text(a, "共 6 项") != null);
        tap(a, "clip.mp4");
        PreviewActivity p = started(PreviewActivity.class);
        // A video preview is expected to close itself and hand the file URL on to PlayerActivity.
        waitFor(p::isFinishing);
        assertEquals(files + "1", started(PlayerActivity.class).getIntent().getStringExtra("url"));
        tap(a, "notes.txt");
        PreviewActivity t = started(PreviewActivity.class); waitFor(() -> page(t).contains("内容 notes.txt"));
        click(t, "打开"); assertEquals("text/plain", shadowOf(t).getNextStartedActivity().getType());
        tap(a, "paper.pdf");
        // A PDF is expected to be loaded by URL, not as inline page data.
        PreviewActivity f = started(PreviewActivity.class); waitFor(() -> (files + "3").equals(shadowOf(one(f, WebView.class)).getLastLoadedUrl()));
        tap(a, "photo.png");
        PreviewActivity i = started(PreviewActivity.class); waitFor(() -> page(i).contains("<img src='" + files + "4'"));
        tap(a, "report.docx");
        PreviewActivity o = started(PreviewActivity.class); waitFor(() -> page(o).contains("该文档格式需在设备中用办公应用打开"));
        tap(a, "song.mp3");
        PreviewActivity s = started(PreviewActivity.class); waitFor(() -> page(s).contains("<audio"));
        click(s, "打开");
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(files + "6", view.getDataString()); assertEquals("audio/mpeg", view.getType());
        // After this delete the server finds only five files, so id 6 falls out of range and the
        // preview is expected to report 文件不存在.
        new File(d, "files/song.mp3").delete();
        tap(a, "song.mp3");
        PreviewActivity gone = started(PreviewActivity.class); waitFor(() -> page(gone).contains("预览失败：文件不存在"));
    }

    @Test public void aiTabSendsAQuestionAndShowsTheReply() {
        MainActivity a = main(); a.switchTab(2);
        click(a, "发送"); waitToast("请输入问题");
        // The question field is looked up inside AIPage only, so an EditText on another page
        // cannot be picked.
        EditText e = all(one(a, AIPage.class), EditText.class).get(0);
        e.setText("今天天气如何"); click(a, "发送");
        // The reply is expected to begin with （占位回答） and to quote the question back.
        waitFor(() -> text(a, "（占位回答）") != null);
        assertTrue(text(a, "（占位回答）").getText().toString().contains("今天天气如何"));
        // Once the server is stopped, the next question is expected to show a 请求失败： message in the
        // chat.
        srv.stop();
        e.setText("再问一次"); click(a, "发送");
        waitFor(() -> text(a, "请求失败：") != null);
    }
}
