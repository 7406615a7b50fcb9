package com.telnoza.yalkun;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;

/** 资讯列表缓存：每个分类一个文件，放在缓存目录（清理缓存时一并删除）。 */
public class FeedCache {
    private final File dir;
    public FeedCache(Context c) { dir = c.getCacheDir(); }

    private File file(String category) { return new File(dir, "feed_" + Uri.encode(category) + ".json"); }

    /** 上次保存的列表；没有或读不出时为空数组，从不返回 null。 */
    public JSONArray getList(String category) {
        try { return new JSONArray(new String(Files.readAllBytes(file(category).toPath()), "UTF-8")); }
        catch (Exception e) { return new JSONArray(); }
    }

    public void saveList(String category, JSONArray a) {
        try { dir.mkdirs(); FileOutputStream out = new FileOutputStream(file(category)); out.write(a.toString().getBytes("UTF-8")); out.close(); }
        catch (Exception e) { }
    }
}
