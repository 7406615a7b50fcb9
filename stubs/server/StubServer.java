/*
 * Stands in for the app's backend (the contract is shared/api.md): a small HTTP server on the
 * JDK's com.sun.net.httpserver. It reads a data folder (default stubs/data): seed.json with users,
 * categories, articles, videos, web sites, legal texts, the latest version and the browser config,
 * and files/, which is the cloud drive. Tokens, favourites, reading history and play progress are
 * kept per user in memory. Only the AI reply is a plain stand-in: it answers from the message.
 * Run alone: StubServer [dataDir] [port].
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    /** The seed data; what is read from it is read anew on each request. */
    public final JSONObject seed;
    private final File dir;
    private HttpServer http;
    private final Map<String, String> tokens = new HashMap<>();              // token -> account
    private final Map<String, List<Integer>> favs = new HashMap<>(), hist = new HashMap<>();
    private final Map<String, List<JSONObject>> plays = new HashMap<>();

    static class Fail extends Exception { final int code; Fail(int c, String m) { super(m); code = c; } }

    public StubServer(File dataDir) throws Exception {
        dir = dataDir; seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), "UTF-8"));
    }

    public static StubServer start(File dataDir, int port) throws Exception {
        StubServer s = new StubServer(dataDir);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    public static void main(String[] a) throws Exception {
        StubServer s = start(new File(a.length > 0 ? a[0] : "stubs/data"), a.length > 1 ? Integer.parseInt(a[1]) : 8080);
        System.out.println("stub server on http://127.0.0.1:" + s.port() + " with data " + s.dir);
    }

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        int code = 200; byte[] out; String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/apk") || path.startsWith("/files/")) {
                File f = path.equals("/apk") ? new File(dir, seed.getJSONObject("version").getString("apk")) : file(Integer.parseInt(path.substring(7)));
                out = Files.readAllBytes(f.toPath()); type = mime(ext(f.getName())); if (type.startsWith("text/")) type += "; charset=utf-8";
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                out = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body.isEmpty() ? new JSONObject() : new JSONObject(body),
                        user(ex.getRequestHeaders().getFirst("Authorization")), "http://" + ex.getRequestHeaders().getFirst("Host")).toString().getBytes("UTF-8");
            }
        } catch (Exception e) {
            code = e instanceof Fail ? ((Fail) e).code : 400;
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    private Object route(String m, String p, Map<String, String> q, JSONObject in, String user, String base) throws Exception {
        String[] seg = p.split("/");
        if (m.equals("POST") && p.equals("/v1/auth/login")) return login(in);
        if (p.equals("/v1/browser-config")) return seed.getJSONObject("browser_config");
        if (p.equals("/v1/rss/categories")) {
            JSONArray a = new JSONArray(), cs = seed.getJSONArray("categories");
            for (int i = 0; i < cs.length(); i++) a.put(new JSONObject().put("name", cs.get(i)));
            return items(a);
        }
        if (p.equals("/v1/feed")) {
            String cat = q.getOrDefault("category", "推荐"); int n = Integer.parseInt(q.getOrDefault("page_size", "20"));
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject a : list(seed.getJSONArray("articles"))) if (cat.equals("推荐") || cat.equals(a.optString("category"))) l.add(a);
            l.sort((x, y) -> Long.compare(y.optLong("published_at"), x.optLong("published_at")));
            JSONArray r = new JSONArray();
            for (JSONObject a : l.subList(0, Math.min(n, l.size()))) r.put(pick(a, base, "id", "title", "summary", "cover", "source", "category", "published_at"));
            return items(r);
        }
        if (p.startsWith("/v1/feed/")) {
            JSONObject a = article(Integer.parseInt(seg[3]));
            if (user != null) front(hist, user, a.getInt("id"));
            return pick(a, base, "id", "title", "source", "published_at", "content");
        }
        if (p.startsWith("/v1/legal/")) {
            JSONObject l = seed.getJSONObject("legal").optJSONObject(seg[3]);
            if (l == null) throw new Fail(404, "条款不存在");
            return l;
        }
        if (p.equals("/v1/videos")) {
            JSONArray r = new JSONArray();
            for (JSONObject v : list(seed.getJSONArray("videos"))) r.put(videoItem(v, base));
            return items(r);
        }
        if (p.startsWith("/v1/videos/")) {
            JSONObject v = video(Integer.parseInt(seg[3])); JSONArray eps = v.getJSONArray("episodes");
            int ep = Integer.parseInt(q.getOrDefault("episode", "1"));
            if (ep < 1 || ep > eps.length()) throw new Fail(404, "剧集不存在");
            return new JSONObject().put("title", v.getString("title")).put("url", abs(base, eps.getString(ep - 1)));
        }
        if (p.equals("/v1/files")) {
            JSONArray r = new JSONArray(); File[] fs = files();
            for (int i = 0; i < fs.length; i++) r.put(fileItem(fs, i).put("size", fs[i].isDirectory() ? 0 : fs[i].length()));
            return items(r);
        }
        if (p.startsWith("/v1/files/") && p.endsWith("/preview")) {
            int id = Integer.parseInt(seg[3]); File f = file(id); String ext = ext(f.getName());
            boolean text = Arrays.asList("txt", "md", "csv", "json", "log", "xml").contains(ext);
            return new JSONObject().put("url", base + "/files/" + id).put("ext", ext).put("kind", kind(ext)).put("mime", mime(ext))
                    .put("text_content", text ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "");
        }
        if (p.equals("/v1/search/all")) return search(q.getOrDefault("q", "").toLowerCase(Locale.ROOT), base);
        if (p.equals("/v1/version/check")) {
            JSONObject v = seed.getJSONObject("version");
            return new JSONObject().put("has_update", v.getInt("code") > Integer.parseInt(q.getOrDefault("current_code", "0")))
                    .put("version_name", v.getString("name")).put("changelog", v.optString("changelog")).put("apk_url", base + "/apk").put("force_update", v.optBoolean("force"));
        }
        if (m.equals("POST") && p.equals("/v1/ai/chat")) {
            String msg = in.optString("message").trim();
            return new JSONObject().put("reply", "（占位回答）你问的是「" + msg + "」，共 " + msg.length() + " 个字。");
        }
        // Everything below needs a logged-in user.
        if (user == null) throw new Fail(401, "请先登录");
        if (m.equals("POST") && p.equals("/v1/favorites")) { front(favs, user, article(in.getInt("article_id")).getInt("id")); return ok(); }
        if (p.equals("/v1/me/favorites") || p.equals("/v1/me/history")) {
            JSONArray r = new JSONArray();
            for (int id : (seg[3].equals("history") ? hist : favs).getOrDefault(user, new ArrayList<>())) r.put(pick(article(id), base, "id", "title", "source", "published_at"));
            return items(r);
        }
        if (p.equals("/v1/me/stats")) {
            long used = 0; int n = 0;
            for (File f : files()) if (f.isFile()) { used += f.length(); n++; }
            return new JSONObject().put("favorites", favs.getOrDefault(user, new ArrayList<>()).size()).put("history", hist.getOrDefault(user, new ArrayList<>()).size())
                    .put("files", n).put("used_bytes", used).put("quota_bytes", account(user).getLong("quota"));
        }
        if (m.equals("POST") && p.equals("/v1/play/progress")) {
            int vid = in.getInt("video_id"); List<JSONObject> l = plays.computeIfAbsent(user, k -> new ArrayList<>());
            l.removeIf(o -> o.optInt("video_id") == vid);
            l.add(0, new JSONObject().put("video_id", vid).put("episode_no", in.optInt("episode_no", 1)).put("title", in.optString("title"))
                    .put("percent", in.optInt("percent")).put("cover", abs(base, video(vid).optString("cover"))));
            return ok();
        }
        if (p.equals("/v1/play/recent")) {
            List<JSONObject> l = plays.getOrDefault(user, new ArrayList<>());
            return items(new JSONArray(l.subList(0, Math.min(Integer.parseInt(q.getOrDefault("limit", "8")), l.size()))));
        }
        if (m.equals("POST") && p.equals("/v1/account/delete")) {
            if (!"DELETE".equals(in.optString("confirm"))) throw new Fail(400, "确认信息不正确");
            JSONArray us = seed.getJSONArray("users");
            for (int i = us.length() - 1; i >= 0; i--) if (us.getJSONObject(i).getString("account").equals(user)) us.remove(i);
            tokens.values().removeIf(user::equals); favs.remove(user); hist.remove(user); plays.remove(user);
            return ok();
        }
        throw new Fail(404, "接口不存在");
    }

    private JSONObject login(JSONObject in) throws Exception {
        String acc = in.optString("account"), pwd = in.optString("password");
        for (JSONObject u : list(seed.getJSONArray("users")))
            if (u.getString("account").equals(acc) && u.getString("password").equals(pwd)) {
                String t = UUID.randomUUID().toString(); tokens.put(t, acc);
                return new JSONObject().put("token", t).put("user", new JSONObject().put("account", acc).put("nickname", u.getString("nickname")));
            }
        throw new Fail(401, "账号或密码错误");
    }

    private JSONObject search(String q, String base) throws Exception {
        JSONObject r = new JSONObject().put("web", new JSONArray()).put("feed", new JSONArray()).put("videos", new JSONArray()).put("files", new JSONArray());
        for (JSONObject s : list(seed.getJSONArray("sites"))) if (has(q, s, "title", "desc")) r.getJSONArray("web").put(s);
        for (JSONObject a : list(seed.getJSONArray("articles"))) if (has(q, a, "title", "summary")) r.getJSONArray("feed").put(pick(a, base, "id", "title", "summary", "source", "cover"));
        for (JSONObject v : list(seed.getJSONArray("videos"))) if (has(q, v, "title")) r.getJSONArray("videos").put(videoItem(v, base));
        File[] fs = files();
        for (int i = 0; i < fs.length; i++) if (fs[i].getName().toLowerCase(Locale.ROOT).contains(q))
            r.getJSONArray("files").put(fileItem(fs, i));
        return r;
    }

    /** A video as lists show it: its fields and the first episode's url. */
    private static JSONObject videoItem(JSONObject v, String base) throws Exception {
        return pick(v, base, "id", "title", "platform", "category", "cover").put("url", abs(base, v.getJSONArray("episodes").getString(0)));
    }
    private static JSONObject fileItem(File[] fs, int i) throws Exception {
        return new JSONObject().put("id", i + 1).put("name", fs[i].getName()).put("is_dir", fs[i].isDirectory());
    }

    private static boolean has(String q, JSONObject o, String... keys) {
        for (String k : keys) if (o.optString(k).toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }

    private String user(String auth) throws Fail {
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String u = tokens.get(auth.substring(7));
        if (u == null) throw new Fail(401, "登录已失效");
        return u;
    }

    private JSONObject account(String acc) throws Exception {
        for (JSONObject u : list(seed.getJSONArray("users"))) if (u.getString("account").equals(acc)) return u;
        throw new Fail(401, "账号不存在");
    }
    private JSONObject article(int id) throws Exception { return byId("articles", id, "资讯不存在"); }
    private JSONObject video(int id) throws Exception { return byId("videos", id, "视频不存在"); }
    private JSONObject byId(String key, int id, String err) throws Exception {
        for (JSONObject o : list(seed.getJSONArray(key))) if (o.getInt("id") == id) return o;
        throw new Fail(404, err);
    }

    /** The drive: the entries of files/, sorted by name; an entry's id is its place in that list, from 1. */
    private File[] files() {
        File[] fs = new File(dir, "files").listFiles(); if (fs == null) fs = new File[0];
        Arrays.sort(fs); return fs;
    }
    private File file(int id) throws Fail {
        File[] fs = files();
        if (id < 1 || id > fs.length || fs[id - 1].isDirectory()) throw new Fail(404, "文件不存在");
        return fs[id - 1];
    }

    static String ext(String name) { int i = name.lastIndexOf('.'); return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.ROOT); }
    static String kind(String ext) {
        if (Arrays.asList("mp4", "mkv", "mov", "webm", "avi").contains(ext)) return "video";
        if (Arrays.asList("mp3", "wav", "m4a", "aac", "ogg", "flac").contains(ext)) return "audio";
        if (Arrays.asList("png", "jpg", "jpeg", "gif", "webp", "bmp").contains(ext)) return "image";
        return "other";
    }
    static String mime(String ext) {
        switch (ext) {
            case "txt": case "md": case "log": case "csv": return "text/plain";
            case "json": return "application/json"; case "xml": return "text/xml";
            case "pdf": return "application/pdf"; case "apk": return "application/vnd.android.package-archive";
            case "doc": return "application/msword";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "mp3": return "audio/mpeg"; case "mp4": return "video/mp4"; case "jpg": case "jpeg": return "image/jpeg";
            default:
                String k = kind(ext);
                return k.equals("other") ? "application/octet-stream" : k + "/" + ext;
        }
    }

    private static String abs(String base, String u) { return u.startsWith("/") ? base + u : u; }
    private static JSONObject pick(JSONObject o, String base, String... keys) throws Exception {
        JSONObject r = new JSONObject();
        for (String k : keys) if (o.has(k)) r.put(k, k.equals("cover") ? abs(base, o.getString(k)) : o.get(k));
        return r;
    }
    private static void front(Map<String, List<Integer>> m, String user, int id) {
        List<Integer> l = m.computeIfAbsent(user, k -> new ArrayList<>()); l.remove(Integer.valueOf(id)); l.add(0, id);
    }
    private static List<JSONObject> list(JSONArray a) throws Exception { List<JSONObject> l = new ArrayList<>(); for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i)); return l; }
    private static JSONObject items(JSONArray a) throws Exception { return new JSONObject().put("items", a); }
    private static JSONObject ok() throws Exception { return new JSONObject().put("ok", true); }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('='); if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }
}
