package com.telnoza.yalkun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/** 封面图加载：后台下载解码，回到 UI 线程设置；行被复用到别的 url 时丢弃结果，失败保持原样。 */
public class ImageLoader {
    public static void load(final String url, final ImageView v) {
        v.setTag(url);
        new Thread(() -> {
            try {
                InputStream in = new URL(url).openStream(); Bitmap bm = BitmapFactory.decodeStream(in); in.close();
                if (bm != null) v.post(() -> { if (url.equals(v.getTag())) v.setImageBitmap(bm); });
            } catch (Exception e) { }
        }).start();
    }
}
