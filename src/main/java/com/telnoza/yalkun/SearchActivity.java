/*
 * Builds a search screen entirely in code: a top bar with back icon, input and search button, a
 * row of recent-query chips, a result list and a hidden spinner. doSearch trims the query, records
 * it through saveHistory, then requests combined results. The callback rebuilds the adapter on the
 * UI thread in the fixed order web, news, videos, files. Recent queries live in one
 * SharedPreferences string under the key "list", joined with '|'. saveHistory, removeHistory and
 * the clear button each rewrite that string and then call renderHistory, so the chips always
 * mirror what is stored.
 */
package com.telnoza.yalkun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 全局搜索页：一次输入，同时搜【网页】+【资讯】+【视频】+【云盘文件】。
 * 结果点击按类型分流(网页→浏览器，资讯→原文，视频→播放器)。
 * 输入框下方显示最近搜索记录(点击重搜，长按删除)。全原生。*/
public class SearchActivity extends Activity {
    private EditText input;
    private ListView list;
    private ResultAdapter adapter;
    private ProgressBar loading;
    /**
     * Holds a single entry, "list": the '|'-joined past queries, newest first.
     */
    private SharedPreferences histSp;   // 最近搜索记录
    /**
     * Rebuilt from scratch by renderHistory; hidden when storage is empty and whenever a search
     * starts.
     */
    private LinearLayout historyBox;                     // 历史胶囊区(在列表上方)
    /** The query of the latest search; a reply for any other is dropped. */
    private String searching;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(UI.WHITE);
        histSp = getSharedPreferences("qili_search_history", MODE_PRIVATE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.BG);

        // 顶栏：返回 + 搜索框 + 搜索按钮
        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(UI.WHITE);
        top.setPadding(UI.dp(this,12), UI.dp(this,38), UI.dp(this,12), UI.dp(this,10));
        ImageView back = new ImageView(this); back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(UI.T1); back.setLayoutParams(UI.lp(UI.dp(this,24), UI.dp(this,24)));
        back.setOnClickListener(v -> finish());
        input = new EditText(this); input.setHint("搜索资讯、视频、云盘文件…"); input.setHintTextColor(UI.T3);
        input.setTextColor(UI.T1); input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        input.setBackground(UI.round(0xFFF2F4F8, 18, this));
        input.setPadding(UI.dp(this,14), UI.dp(this,9), UI.dp(this,14), UI.dp(this,9));
        // Width 0 with weight 1 lets the field take all space left between the back icon and the
        // search button; -1 and -2 are MATCH_PARENT and WRAP_CONTENT throughout.
        input.setSingleLine(true); input.setLayoutParams(UI.lp(0, -2, 1));
        // Both the keyboard's search and done actions run doSearch; returning true consumes the
        // action, while any other action falls through to default handling.
        input.setOnEditorActionListener((v, act, ev) -> { if (act == EditorInfo.IME_ACTION_SEARCH || act == EditorInfo.IME_ACTION_DONE) { doSearch(); return true; } return false; });
        TextView go = UI.text(this, "搜索", 14, UI.ACCENT); go.setTypeface(Typeface.DEFAULT_BOLD);
        go.setPadding(UI.dp(this,10), 0, 0, 0); go.setOnClickListener(v -> doSearch());
        top.addView(back); top.addView(input); top.addView(go);
        root.addView(top, UI.lp(-1, -2));

        View line = new View(this); line.setBackgroundColor(UI.LINE);
        // The height here is a raw 1 px, not converted through dp.
        root.addView(line, UI.lp(-1, 1));

        // 胶囊历史区（无记录时隐藏）
        historyBox = new LinearLayout(this); historyBox.setOrientation(LinearLayout.VERTICAL);
        historyBox.setPadding(UI.dp(this,16), UI.dp(this,14), UI.dp(this,16), UI.dp(this,6));
        root.addView(historyBox, UI.lp(-1, -2));
        // Must run after historyBox is created; it reads storage and hides the box when nothing is
        // saved.
        renderHistory();

        adapter = new ResultAdapter();
        list = new ListView(this); list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(UI.LINE));
        list.setDividerHeight(UI.dp(this,1)); list.setBackgroundColor(UI.WHITE);
        // The branch is picked by the Chinese type label set in doSearch, so those strings must
        // match exactly. Web and video rows need a non-empty url, while news rows need only their
        // id. File rows, and web or video rows with an empty url, fall through to a toast showing
        // type and title.
        list.setOnItemClickListener((p, v, pos, id) -> {
            Result r = adapter.getItem(pos);
            if (r.type.equals("网页") && r.url != null && r.url.length() > 0) {
                BrowserActivity.open(this, r.url);
            } else if (r.type.equals("资讯")) {
                ArticleActivity.open(this, r.id);
            } else if (r.type.equals("视频") && r.url != null && r.url.length() > 0) {
                PlayerActivity.open(this, r.title, r.url, r.id);
            } else {
                Toast.makeText(this, r.type + "：" + r.title, Toast.LENGTH_SHORT).show();
            }
        });
        // Height 0 with weight 1 makes the list fill the space between the history area and the
        // spinner.
        root.addView(list, UI.lp(-1, 0, 1));

        // The spinner sits below the list and stays GONE except while a request is in flight.
        loading = new ProgressBar(this); root.addView(loading, UI.lp(UI.dp(this,30), UI.dp(this,30)));
        loading.setVisibility(View.GONE);
        setContentView(root);
        input.requestFocus();
        // 若带入了关键词，自动搜索
        String q = getIntent().getStringExtra("q");
        // open() passes no extra, so this runs only when the launching Intent carries a non-empty
        // "q"; the query is then prefilled and searched at once.
        if (q != null && !q.isEmpty()) { input.setText(q); doSearch(); }
    }

    /** 渲染"最近搜索"胶囊标签（最多取前8条，点击重搜）。 */
    private void renderHistory() {
        // Old chips are removed first, so calling this after every edit doesn't stack duplicates.
        historyBox.removeAllViews();
        // An absent key reads as empty, which hides the whole section.
        String raw = histSp.getString("list", "");
        if (raw.isEmpty()) { historyBox.setVisibility(View.GONE); return; }
        historyBox.setVisibility(View.VISIBLE);
        // split keeps inner empty strings, e.g. "a||b" gives [a, "", b]; the chip loop skips them.
        String[] items = raw.split("\\|");
        // 头部："最近搜索" + 末尾清空
        TextView sg = UI.text(this, "最近搜索", 12, UI.T3);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(sg, UI.lp(0, -2, 1));
        TextView clear = UI.text(this, "清空", 11, UI.T3);
        clear.setPadding(UI.dp(this,8), UI.dp(this,2), 0, UI.dp(this,2));
        // Clearing stores an empty string rather than removing the key; renderHistory then hides
        // the box.
        clear.setOnClickListener(v -> { histSp.edit().putString("list", "").apply(); renderHistory(); });
        head.addView(clear);
        historyBox.addView(head);
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setPadding(0, UI.dp(this,10), 0, 0);
        // 单行横排，只看前8条(空项跳过)
        for (int i = 0; i < items.length && i < 8; i++) {
            // A final copy per iteration, so each chip's listeners capture their own keyword.
            final String kw = items[i];
            if (kw.isEmpty()) continue;
            TextView chip = UI.text(this, kw, 12, UI.T2);
            chip.setSingleLine(true);
            chip.setPadding(UI.dp(this,12), UI.dp(this,6), UI.dp(this,12), UI.dp(this,6));
            chip.setBackground(UI.round(0xFFF2F4F8, 14, this));
            LinearLayout.LayoutParams lp = UI.lp(-2, -2); lp.rightMargin = UI.dp(this, 8); chip.setLayoutParams(lp);
            // Puts the keyword in the field with the cursor at its end, then searches, which also
            // moves it to the front of history.
            chip.setOnClickListener(v -> { input.setText(kw); input.setSelection(kw.length()); doSearch(); });
            // 长按删除单条
            chip.setOnLongClickListener(v -> { removeHistory(kw); return true; });
            row.addView(chip);
        }
        historyBox.addView(row);
    }

    /** 删除一条历史记录。 */
    private void removeHistory(String kw) {
        // LinkedHashSet keeps stored order while collapsing duplicates, so removing kw drops every
        // copy at once.
        java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<String>();
        for (String s : histSp.getString("list", "").split("\\|")) set.add(s);
        set.remove(kw);
        StringBuilder sb = new StringBuilder(); int n = 0;
        // n counts only written entries, so separators go only between non-empty items; e.g.
        // stored "a||c" minus "x" yields "a|c".
        for (String s : set) { if (s.isEmpty()) continue; if (n++ > 0) sb.append("|"); sb.append(s); }
        histSp.edit().putString("list", sb.toString()).apply();
        // Rerender so the deleted chip disappears; an empty result hides the section.
        renderHistory();
        Toast.makeText(this, "已删除「" + kw + "」", Toast.LENGTH_SHORT).show();
    }

    /** 记录一次搜索词（去重，最新放最前，最多10条）。 */
    private void saveHistory(String kw) {
        java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<String>();
        // kw goes in first, and later adds of an equal element are ignored, so an older copy keeps
        // this front position; e.g. stored "b|a|c" plus "a" gives [a, b, c].
        set.add(kw);                                  // 最新放最前
        for (String s : histSp.getString("list", "").split("\\|")) set.add(s);
        // Drops the empty string that splitting an empty stored value produces.
        set.remove("");
        java.util.List<String> arr = new java.util.ArrayList<String>(set);
        // Keeps the 10 newest; the subList view is only read below.
        if (arr.size() > 10) arr = arr.subList(0, 10);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.size(); i++) { if (i > 0) sb.append("|"); sb.append(arr.get(i)); }
        histSp.edit().putString("list", sb.toString()).apply();
        renderHistory();
    }

    /**
     * Empty or whitespace-only input shows a toast and leaves history and results untouched.
     * Otherwise the trimmed query is saved, history hidden, and a single request made for page 1
     * only.
     */
    private void doSearch() {
        String q = input.getText().toString().trim();
        if (q.isEmpty()) { Toast.makeText(this, "请输入关键词", Toast.LENGTH_SHORT).show(); return; }
        saveHistory(q); searching = q;
        historyBox.setVisibility(View.GONE);        // 搜索时隐藏历史胶囊，让位给结果
        loading.setVisibility(View.VISIBLE);
        // Uri.encode percent-escapes the query so spaces, '&' and CJK text stay inside the q
        // parameter.
        Api.get("/v1/search/all?q=" + Uri.encode(q) + "&page=1", new Api.Callback() {
            @Override public void onOk(final String body) {
                // All view changes are posted to the UI thread rather than made on the callback's
                // thread.
                runOnUiThread(() -> {
                    // Old results are cleared only when a reply arrives, so the previous list
                    // stays visible while loading.
                    if (!q.equals(searching)) return;
                    loading.setVisibility(View.GONE); adapter.clear();
                    JSONObject d = Api.obj(body);
                    // 网页结果在前，其后依次为资讯、视频、文件
                    JSONArray web = d.optJSONArray("web");
                    // A missing section is skipped, so partial replies still render. Web rows
                    // carry id 0 and an empty cover, and their source fills the tag.
                    if (web != null) for (int i=0;i<web.length();i++){JSONObject r=web.optJSONObject(i); if(r!=null) adapter.add(new Result("网页",0,r.optString("title"),r.optString("desc"),r.optString("source"),r.optString("url"),""));}
                    JSONArray feed = d.optJSONArray("feed");
                    // News rows get an empty url; the click handler uses only their id.
                    if (feed != null) for (int i=0;i<feed.length();i++){JSONObject r=feed.optJSONObject(i); if(r!=null) adapter.add(new Result("资讯",r.optInt("id"),r.optString("title"),r.optString("summary"),r.optString("source"),"",r.optString("cover")));}
                    JSONArray vids = d.optJSONArray("videos");
                    // For videos, platform fills the subtitle line and category the tag after the
                    // dot.
                    if (vids != null) for (int i=0;i<vids.length();i++){JSONObject r=vids.optJSONObject(i); if(r!=null) adapter.add(new Result("视频",r.optInt("id"),r.optString("title"),r.optString("platform"),r.optString("category"),r.optString("url"),r.optString("cover")));}
                    JSONArray fs = d.optJSONArray("files");
                    // Files use name as title and a folder or file label as subtitle; with no url,
                    // tapping one only shows a toast.
                    if (fs != null) for (int i=0;i<fs.length();i++){JSONObject r=fs.optJSONObject(i); if(r!=null) adapter.add(new Result("文件",r.optInt("id"),r.optString("name"),r.optBoolean("is_dir")?"文件夹":"文件","","",""));}
                    // One notify after all adds, so the list redraws once per reply.
                    adapter.notifyDataSetChanged();
                    // Shown only when all four sections were missing or empty.
                    if (adapter.getCount() == 0) Toast.makeText(SearchActivity.this, "未找到相关内容", Toast.LENGTH_SHORT).show();
                });
            }
            @Override public void onFail(final String err) {
                // On failure the spinner is hidden and the same encoded query opens on a web
                // search page in the in-app browser instead.
                runOnUiThread(() -> { if (!q.equals(searching)) return; loading.setVisibility(View.GONE);
                    Toast.makeText(SearchActivity.this, "联网搜索失败，已切换浏览器搜索", Toast.LENGTH_SHORT).show();
                    BrowserActivity.open(SearchActivity.this, "https://www.bing.com/search?q=" + Uri.encode(q)); });
            }
        });
    }

    /**
     * Constructor argument order is type, id, title, sub, tag, url, cover, which the parsing calls
     * must follow. optString returns "" for missing keys, so parsed rows never hold a null tag,
     * which getView relies on.
     */
    static class Result { String type,title,sub,tag,url,cover; int id; Result(String t,int i,String ti,String s,String tg,String u,String c){type=t;id=i;title=ti;sub=s;tag=tg;url=u;cover=c;} }

    /**
     * Maps a type label to its badge colour; unknown labels get the secondary grey.
     */
    private int resultColor(String t) {
        if (t.equals("网页")) return UI.ACCENT;
        if (t.equals("资讯")) return 0xFF4C86F5;      // 蓝
        if (t.equals("视频")) return UI.PURPLE;      // 紫
        if (t.equals("文件")) return UI.GREEN;      // 绿
        return UI.T2;
    }

    /**
     * Holds the rows in a plain list; callers must call notifyDataSetChanged after clear or add.
     */
    class ResultAdapter extends BaseAdapter {
        List<Result> data = new ArrayList<Result>();
        void clear(){data.clear();} void add(Result r){data.add(r);}
        public int getCount(){return data.size();} public Result getItem(int p){return data.get(p);}
        public long getItemId(int p){return p;}
        /**
         * A new row is built on every call and cv is ignored, so no recycled state carries between
         * rows.
         */
        public View getView(int pos, View cv, ViewGroup parent) {
            LinearLayout row = new LinearLayout(SearchActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundColor(UI.WHITE);
            row.setPadding(UI.dp(SearchActivity.this,16), UI.dp(SearchActivity.this,12), UI.dp(SearchActivity.this,16), UI.dp(SearchActivity.this,12));
            TextView tag = UI.text(SearchActivity.this, data.get(pos).type, 11, UI.WHITE);
            tag.setBackground(UI.round(resultColor(data.get(pos).type), 6, SearchActivity.this));
            tag.setPadding(UI.dp(SearchActivity.this,8), UI.dp(SearchActivity.this,3), UI.dp(SearchActivity.this,8), UI.dp(SearchActivity.this,3));
            LinearLayout txt = new LinearLayout(SearchActivity.this); txt.setOrientation(LinearLayout.VERTICAL);
            txt.setLayoutParams(UI.lp(0, -2, 1)); txt.setPadding(UI.dp(SearchActivity.this,12), 0, 0, 0);
            TextView t = UI.multiText(SearchActivity.this, data.get(pos).title, 14, UI.T1); t.setMaxLines(2); t.setTypeface(Typeface.DEFAULT_BOLD);
            txt.addView(t);
            // The tag is appended after a dot only when non-empty: sub "x" with tag "" shows "x",
            // with tag "y" shows "x  ·  y".
            TextView s = UI.text(SearchActivity.this, data.get(pos).sub + (data.get(pos).tag.isEmpty()?"":"  ·  " + data.get(pos).tag), 11, UI.T3);
            LinearLayout.LayoutParams slp = UI.lp(-2, -2); slp.topMargin = UI.dp(SearchActivity.this, 5); s.setLayoutParams(slp);
            txt.addView(s);
            row.addView(tag); row.addView(txt); return row;
        }
    }

    /**
     * Starts the screen with no query extra, so it opens showing history only.
     */
    public static void open(Context c) { c.startActivity(new Intent(c, SearchActivity.class)); }
}
