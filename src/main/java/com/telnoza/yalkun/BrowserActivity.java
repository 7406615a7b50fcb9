package com.telnoza.yalkun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 内置浏览器：地址栏输入网址直接打开，其他文字按云端配置的搜索引擎搜索。 */
public class BrowserActivity extends Activity {
    private EditText address; private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(UI.WHITE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(UI.BG);
        LinearLayout top = UI.header(this, "");
        top.removeViewAt(1);
        address = new EditText(this); address.setHint("搜索或输入网址"); address.setSingleLine(true);
        address.setTextColor(UI.T1); address.setHintTextColor(UI.T3); address.setTextSize(14);
        address.setBackground(UI.round(0xFFF2F4F8, 18, this)); address.setPadding(UI.dp(this,14), UI.dp(this,9), UI.dp(this,14), UI.dp(this,9));
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        address.setOnEditorActionListener((v, act, ev) -> { go(); return true; });
        LinearLayout.LayoutParams ap = UI.lp(0, -2, 1); ap.leftMargin = UI.dp(this, 10); top.addView(address, ap);
        TextView go = UI.text(this, "前往", 14, UI.ACCENT); go.setPadding(UI.dp(this,10), 0, 0, 0); go.setOnClickListener(v -> go());
        top.addView(go);
        root.addView(top, UI.lp(-1, -2));
        web = new WebView(this); web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        root.addView(web, UI.lp(-1, 0, 1));
        setContentView(root);
        String url = getIntent().getStringExtra("url");
        if (url != null && url.length() > 0) { address.setText(url); web.loadUrl(toUrl(url, new Prefs(this).getSearchEngine())); } else address.requestFocus();
    }

    private void go() {
        String s = address.getText().toString().trim();
        if (s.isEmpty()) { Toast.makeText(this, "请输入网址或关键词", Toast.LENGTH_SHORT).show(); return; }
        web.loadUrl(toUrl(s, new Prefs(this).getSearchEngine()));
    }

    /** 有协议头、或含点且无空格的视为网址（补 https://），其余拼成搜索引擎的搜索地址。 */
    static String toUrl(String s, String engine) {
        if (s.contains("://")) return s;
        if (s.contains(".") && !s.contains(" ")) return "https://" + s;
        String q = Uri.encode(s);
        switch (engine) {
            case "baidu": return "https://www.baidu.com/s?wd=" + q;
            case "google": return "https://www.google.com/search?q=" + q;
            default: return "https://www.bing.com/search?q=" + q;
        }
    }

    public static void open(Context c, String url) { c.startActivity(new Intent(c, BrowserActivity.class).putExtra("url", url)); }
}
