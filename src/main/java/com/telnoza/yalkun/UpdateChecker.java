/*
 * Runs in-app updates: check asks the server whether a newer build exists, and showUpdateDialog
 * offers it. download fetches the APK on a background thread, sameSigner verifies it, and install
 * hands it to the system installer. The stored context is cast to Activity for every UI-thread
 * post, so it must be an Activity. The manual flag only controls whether "up to date" and failed
 * checks are reported, so automatic checks stay silent.
 */
package com.telnoza.yalkun;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 应用内自助更新：检查版本 -> 弹窗 -> 后台下载APK -> 调系统安装器(需授权"安装未知应用")。
 */
public class UpdateChecker {
    private Context ctx; private boolean manual;
    public UpdateChecker(Context c, boolean isManual) { ctx = c; manual = isManual; }

    public void check() {
        Api.get("/v1/version/check?current_code=9", new Api.Callback() {
            @Override public void onOk(final String body) {
                try {
                    JSONObject d = new JSONObject(body);
                    // A missing has_update counts as no update.
                    if (!d.optBoolean("has_update", false)) {
                        if (manual) ((Activity) ctx).runOnUiThread(() ->
                            Toast.makeText(ctx, "已是最新版本 v2.6.1", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    // Missing fields become empty strings or false; an empty apk_url is rejected
                    // later in download.
                    showUpdateDialog(d.optString("version_name", ""), d.optString("changelog", ""), d.optString("apk_url", ""), d.optBoolean("force_update", false));
                } catch (Exception ex) { onFail(ex.getMessage()); }
            }
            @Override public void onFail(String err) {
                if (manual) ((Activity) ctx).runOnUiThread(() ->
                    Toast.makeText(ctx, "检测失败：" + err, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void showUpdateDialog(final String verName, final String changelog, final String apkUrl, final boolean force) {
        ((Activity) ctx).runOnUiThread(() -> {
            String msg = "发现新版本 v" + verName + "\n\n更新内容：\n" + changelog;
            AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle("版本更新").setMessage(msg)
                .setPositiveButton("立即更新", (dlg, w) -> download(apkUrl))
                .setCancelable(!force);
            if (!force) b.setNegativeButton("稍后再说", null);
            b.show();
        });
    }

    private void download(final String apkUrl) {
        // Called from the dialog button on the UI thread, so these toasts are direct; everything
        // after runs on a new thread.
        if (apkUrl == null || apkUrl.length() == 0) { Toast.makeText(ctx, "下载地址无效", Toast.LENGTH_SHORT).show(); return; }
        Toast.makeText(ctx, "正在下载安装包…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // External app storage may be unavailable, in which case the internal cache
                // directory is used.
                if (dir == null) dir = ctx.getCacheDir();
                dir.mkdirs();
                // A fixed file name, so each download overwrites the previous one.
                File apk = new File(dir, "qili-browser-v2.6.1-update.apk");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(apkUrl).openConnection();
                // Timeouts are in ms: 20 s to connect, 30 s between reads.
                conn.setConnectTimeout(20000); conn.setReadTimeout(30000); conn.setInstanceFollowRedirects(true);
                int code = conn.getResponseCode();
                // Only exactly 200 proceeds; any other code, e.g. 404, aborts before the file is
                // opened.
                if (code != 200) { fail("下载失败(" + code + ")"); return; }
                try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                } finally { conn.disconnect(); }
                // Verification runs after the full write and before install; on a mismatch the
                // file is deleted.
                if (!sameSigner(apk)) { apk.delete(); fail("安装包校验失败"); return; }
                ((Activity) ctx).runOnUiThread(() -> install(apk));
            } catch (Exception ex) { fail("下载失败：" + (ex.getMessage() == null ? ex.toString() : ex.getMessage())); }
        }).start();
    }

    private void install(File apk) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The authority must match a FileProvider declared as "<package>.fileprovider"
            // covering this directory, or getUriForFile throws into the catch below.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
            // The installer needs read permission on the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Without permission to install packages, the user is sent to this app's
            // unknown-sources setting; nothing retries, so they must start the update again.
            if (!ctx.getPackageManager().canRequestPackageInstalls()) {
                // 引导用户打开"未知来源"授权
                Intent settings = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + ctx.getPackageName()));
                ctx.startActivity(settings);
                Toast.makeText(ctx, "请允许安装未知来源应用后重试", Toast.LENGTH_LONG).show();
                return;
            }
            ctx.startActivity(i);
        } catch (Exception e) { Toast.makeText(ctx, "安装失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /** 安装包须与当前应用同包名、同签名。 */
    private boolean sameSigner(File apk) {
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            android.content.pm.PackageInfo got = pm.getPackageArchiveInfo(apk.getPath(), android.content.pm.PackageManager.GET_SIGNATURES);
            // Rejects unreadable archives, a different package name, or an archive with no
            // signatures.
            if (got == null || !ctx.getPackageName().equals(got.packageName) || got.signatures == null || got.signatures.length == 0) return false;
            android.content.pm.PackageInfo own = pm.getPackageInfo(ctx.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0) return false;
            // Compared as sets, so signer order doesn't matter, but every signer must match.
            return new java.util.HashSet<android.content.pm.Signature>(java.util.Arrays.asList(own.signatures))
                .equals(new java.util.HashSet<android.content.pm.Signature>(java.util.Arrays.asList(got.signatures)));
        } catch (Exception e) { return false; }
    }

    /**
     * Posts the toast to the UI thread, since it is called from the download thread.
     */
    private void fail(final String msg) { ((Activity) ctx).runOnUiThread(() -> Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()); }
}
