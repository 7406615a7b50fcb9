/*
 * Shows a preview of one server-side file in a full-screen activity built in code: a header with a
 * back icon, the title and an "打开" action, above a WebView with a centered spinner. onCreate
 * builds the views and then calls loadMeta, which fetches the file's preview metadata, copies url,
 * ext, kind, mime and text into fields on the UI thread, and calls render. render picks one
 * presentation per file and mostly feeds the WebView generated HTML whose dynamic parts pass
 * through esc. openExternal reuses the same fields to hand the file to another app.
 */
package com.telnoza.yalkun;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** 文件预览：图片 / 音频 / 文本内嵌展示，视频交给播放器，其他格式提供外部打开。 */
public class PreviewActivity extends AppCompatActivity {
    /**
     * Read from the "id" extra; it is 0 when the extra is missing, and that value is still
     * requested as /v1/files/0/preview.
     */
    private int fileId;
    /**
     * These start as empty strings, so openExternal and the HTML builders see "" rather than null
     * before the metadata arrives; optString also falls back to "" for missing keys.
     */
    private String name = "", url = "", ext = "", kind = "", mime = "", textContent = "";
    private JSONObject meta;
    private LinearLayout root;
    private WebView web;
    private ProgressBar loading;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(0xFF1A1D24);

        fileId = getIntent().getIntExtra("id", 0);
        name = getIntent().getStringExtra("name");
        // A null title would otherwise reach the header TextView and the escaped HTML headings.
        if (name == null) name = "文件预览";

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF1A1D24);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(0xFF22262F);
        header.setPadding(UI.dp(this,14), UI.dp(this,10), UI.dp(this,14), UI.dp(this,12));

        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(UI.WHITE);
        back.setLayoutParams(UI.lp(UI.dp(this,24), UI.dp(this,24)));
        back.setOnClickListener(v -> finish());

        TextView tv = UI.text(this, name, 15, UI.WHITE);
        // Width 0 with weight 1 makes the title take all space between the back icon and the "打开"
        // action, pushing the action to the right edge.
        tv.setLayoutParams(UI.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tv.setPadding(UI.dp(this,12), 0, UI.dp(this,8), 0);

        TextView open = UI.text(this, "打开", 14, 0xFF8FB4FF);
        open.setOnClickListener(v -> openExternal());

        header.addView(back);
        header.addView(tv);
        header.addView(open);
        root.addView(header, UI.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(this);
        web = new WebView(this);
        // Settings and clients are applied before any page loads, so the first rendered page
        // already uses them.
        configWeb();
        loading = new ProgressBar(this);
        FrameLayout.LayoutParams lb = new FrameLayout.LayoutParams(UI.dp(this,34), UI.dp(this,34));
        lb.gravity = Gravity.CENTER;
        loading.setLayoutParams(lb);
        content.addView(web, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Added after the WebView, so the spinner draws on top of it, centered in the content
        // area.
        content.addView(loading, lb);
        // Height 0 with weight 1 makes the content area fill whatever height the header leaves.
        root.addView(content, UI.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The fetch starts only after the views exist, because both callbacks touch web and
        // loading.
        loadMeta();
    }

    private void loadMeta() {
        Api.get("/v1/files/" + fileId + "/preview", new Api.Callback() {
            @Override public void onOk(String body) {
                // Field updates and render run on the main thread, regardless of the thread the
                // callback arrives on, because render touches views.
                runOnUiThread(() -> {
                    meta = Api.obj(body);
                    url = meta.optString("url", "");
                    ext = meta.optString("ext", "");
                    kind = meta.optString("kind", "");
                    mime = meta.optString("mime", "");
                    textContent = meta.optString("text_content", "");
                    render();
                });
            }
            @Override public void onFail(String msg) {
                // The spinner is hidden at once so it does not stay over the error page.
                runOnUiThread(() -> { loading.setVisibility(View.GONE); showError(msg); });
            }
        });
    }

    private void configWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDefaultTextEncodingName("UTF-8");
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        web.setWebViewClient(new WebViewClient() {
            // Fires for the generated HTML pages as well as the PDF URL, so the spinner disappears
            // after whichever page render loads.
            @Override public void onPageFinished(WebView view, String pageUrl) { loading.setVisibility(View.GONE); }
        });
        web.setWebChromeClient(new WebChromeClient());
    }

    private void render() {
        // The order of checks decides the view: kind wins over text content, and text content wins
        // over ext. For example, kind "doc", ext "pdf" and non-empty text_content show the text
        // page, not the PDF.
        if ("video".equals(kind)) {
            loading.setVisibility(View.GONE);
            PlayerActivity.open(this, name, url);
            // Finishing here means leaving the player skips this empty preview screen.
            finish();
        } else if ("audio".equals(kind)) {
            web.loadDataWithBaseURL(null, audioHtml(), "text/html", "UTF-8", null);
        } else if ("image".equals(kind)) {
            web.loadDataWithBaseURL(null, imageHtml(), "text/html", "UTF-8", null);
        } else if (textContent != null && textContent.length() > 0) {
            web.loadDataWithBaseURL(null, textHtml(textContent), "text/html", "UTF-8", null);
        } else if ("pdf".equals(ext)) {
            // PDF 直接交给 WebView 加载，并提示可用外部应用打开。
            web.loadUrl(url);
            Toast.makeText(this, "PDF 加载中，若无法显示可点右上角「打开」", Toast.LENGTH_SHORT).show();
        } else {
            // The fallback for everything else, including an empty kind when the server omits it.
            web.loadDataWithBaseURL(null, officeHint(), "text/html", "UTF-8", null);
        }
    }

    /**
     * On a load error the img element replaces itself with a message, and the flex body centers
     * either result.
     */
    private String imageHtml() {
        // 图片居中自适应，加载失败给提示
        return "<!DOCTYPE html><html><head><meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1.0'>"
                + "<style>html,body{margin:0;padding:0;background:#1A1D24;height:100%;display:flex;align-items:center;justify-content:center}"
                + "img{max-width:100%;max-height:100%;object-fit:contain}</style></head>"
                + "<body><img src='" + esc(url) + "' onload='document.querySelector(\"body\").dataset.ok=1' "
                + "onerror='this.outerHTML=\"<p style=color:#fff; padding:40px>图片加载失败，请检查网络</p>\"'></body></html>";
    }

    /**
     * The mime value goes into the source type and the name into the heading, both escaped because
     * they sit inside markup.
     */
    private String audioHtml() {
        return "<!DOCTYPE html><html><head><meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1.0'></head>"
                + "<body style='background:#1A1D24;color:#fff;font-family:sans-serif;padding:30px 20px;text-align:center'>"
                + "<h3 style='font-weight:500'>" + esc(name) + "</h3>"
                + "<audio controls style='width:100%;margin-top:24px'>"
                + "<source src='" + esc(url) + "' type='" + esc(mime) + "'>"
                + "您的浏览器不支持音频播放</audio></body></html>";
    }

    /**
     * Escaping happens before the newline replacement so the inserted br tags stay markup:
     * "a<b\nc" becomes "a&lt;b<br>c".
     */
    private String textHtml(String content) {
        return "<!DOCTYPE html><html><head><meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1.0'></head>"
                + "<body style='background:#fff;color:#222;font-family:monospace;font-size:14px;"
                + "line-height:1.7;padding:16px;word-wrap:break-word;white-space:pre-wrap'>"
                + esc(content).replace("\n", "<br>") + "</body></html>";
    }

    private String officeHint() {
        // 说明不支持直接内嵌，引导用外部应用（如 WPS）打开
        return "<!DOCTYPE html><html><head><meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1.0'></head>"
                + "<body style='background:#fff;color:#4B5261;font-family:sans-serif;padding:40px 26px;text-align:center;line-height:1.9'>"
                + "<div style='font-size:40px;margin-bottom:16px;color:#4A7DF6;font-weight:bold'>文</div>"
                + "<h2 style='font-size:17px;color:#1B2130'>" + esc(name) + "</h2>"
                + "<p style='font-size:14px;margin-top:14px'>该文档格式需在设备中用办公应用打开。</p>"
                + "<p style='font-size:13px;color:#9AA1B1;margin-top:8px'>点击右上角「打开」下载并使用 WPS / Office 查看。</p>"
                + "</body></html>";
    }

    /**
     * The failure message is escaped so any markup characters in it show as text.
     */
    private void showError(String msg) {
        web.loadDataWithBaseURL(null,
                "<!DOCTYPE html><html><head><meta charset='UTF-8'></head>"
                + "<body style='background:#1A1D24;color:#FF8A8A;font-family:sans-serif;padding:50px 30px;text-align:center'>"
                + "预览失败：" + esc(msg) + "</body></html>", "text/html", "UTF-8", null);
    }

    private void openExternal() {
        // url stays "" until loadMeta succeeds and after a failed load, so tapping "打开" then only
        // shows this toast.
        if (url == null || url.length() == 0) { Toast.makeText(this, "文件信息加载中", Toast.LENGTH_SHORT).show(); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), (mime != null && mime.length() > 0) ? mime : "*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "设备暂无可打开该文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ampersand must be replaced first, or the entities added by later steps get escaped again
     * ("<" would become "&amp;lt;"). Both quote kinds are escaped because the values are placed
     * inside single-quoted HTML attributes.
     */
    private String esc(String s) {
        // Null becomes "" so concatenation never inserts the word "null"; for example "Tom &
        // 'Jerry'" becomes "Tom &amp; &#39;Jerry&#39;".
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Launch helper; the extra keys "id" and "name" must match the ones read in onCreate.
     */
    public static void open(Context ctx, int fileId, String name) {
        Intent i = new Intent(ctx, PreviewActivity.class);
        i.putExtra("id", fileId); i.putExtra("name", name);
        ctx.startActivity(i);
    }
}
