package com.telnoza.yalkun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

/** 下载管理：列出应用下载目录（UpdateChecker 保存安装包处）的文件，点击打开，长按删除。 */
public class DownloadActivity extends Activity {
    private LinearLayout list; private TextView status;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(UI.WHITE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.BG);
        root.addView(UI.header(this, "下载管理"), UI.lp(-1, -2));
        status = UI.text(this, "", 13, UI.T3); status.setPadding(UI.dp(this,16), UI.dp(this,12), 0, UI.dp(this,12)); root.addView(status);
        ScrollView sv = new ScrollView(this); list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list); root.addView(sv, UI.lp(-1, 0, 1));
        setContentView(root);
        render();
    }

    private void render() {
        list.removeAllViews();
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = getCacheDir();
        File[] fs = dir.listFiles(File::isFile);
        status.setText(fs == null || fs.length == 0 ? "暂无下载" : "长按可删除");
        if (fs != null) for (File f : fs) {
            LinearLayout row = UI.row(this, f.getName(), Formatter.formatShortFileSize(this, f.length()));
            row.setOnClickListener(v -> openFile(f));
            row.setOnLongClickListener(v -> { f.delete(); Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show(); render(); return true; });
            list.addView(row);
        }
    }

    private void openFile(File f) {
        try {
            String ext = MimeTypeMap.getFileExtensionFromUrl(f.getName());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Intent i = new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f), mime == null ? "*/*" : mime);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) { Toast.makeText(this, "设备暂无可打开该文件的应用", Toast.LENGTH_SHORT).show(); }
    }

    public static void open(Context c) { c.startActivity(new Intent(c, DownloadActivity.class)); }
}
