/*
 * Walks the update check three ways: already current, a newer build offered and downloaded, and
 * the server being unreachable. It raises the seed's version to trigger the offer and stops the
 * server to force the failure.
 */
package com.telnoza.yalkun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;

import org.junit.Test;

public class UpdateTest extends Base {
    @Test public void checkSaysCurrentOffersAndDownloadsANewerBuildRejectsItsSignerAndReportsFailure() throws Exception {
        MainActivity a = main(); a.switchTab(4);
        // With the seed's version, the check is expected to say the app is current.
        tap(a, "检查更新"); waitToast("已是最新版本 v2.6.1");
        // Code 10 is set as the newer build; the test relies on it being above the app's own
        // version code.
        srv.seed.getJSONObject("version").put("code", 10).put("name", "2.7.0").put("changelog", "新增夜间模式");
        tap(a, "检查更新"); waitFor(() -> dialog() != null && dialog().isShowing());
        String msg = shadowOf(dialog()).getMessage().toString();
        assertTrue(msg, msg.contains("v2.7.0") && msg.contains("新增夜间模式"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("正在下载安装包");
        // The downloaded package is expected to fail the signer check and not be left in the
        // downloads folder.
        waitToast("安装包校验失败");
        assertFalse(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "qili-browser-v2.6.1-update.apk").exists());
        srv.stop();
        // Stopping the server turns the next check into a 检测失败： toast.
        tap(a, "检查更新"); waitToast("检测失败：");
    }
}
