/*
 * Builds the profile tab in code and redraws it each time the tab is shown. The constructor calls
 * build once to make a scroll view around the content column. Each onShow clears and refills that
 * column through render, then calls loadStats. loadStats fetches counts and capacity in the
 * background and patches the progress bar and grid numbers already on screen. The badges array and
 * the capBar reference are shared between rendering and the stats reply, so render must run before
 * loadStats. Logging out and deleting the account both zero the badges and re-render.
 */
package com.telnoza.yalkun;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/** "我的" 页：账号卡 + 数据网格 + 功能分组 + 法律条款。 */
public class ProfilePage extends LinearLayout {
    private final Context context;
    /**
     * The cast makes this view usable only with a MainActivity context; any other Context throws
     * ClassCastException here.
     */
    private final MainActivity act;
    private final Prefs prefs;
    /**
     * The one container render empties and refills; build creates it only once.
     */
    private LinearLayout content;
    /**
     * Non-null only while a logged-in account card is on screen; buildAccountCard sets it to null
     * otherwise, so the stats reply checks it before use.
     */
    private ProgressBar capBar;
    /**
     * A count of 0 is drawn as "—" rather than a number.
     */
    private int[] badges = {0,0,0,0}; // 收藏,历史,文件,网页书签

    public ProfilePage(Context c) {
        super(c);
        this.context = c;
        this.act = (MainActivity) c;
        this.prefs = new Prefs(c);
        setOrientation(VERTICAL);
        setBackgroundColor(UI.BG);
        build();
    }

    private int dp(float v) { return UI.dp(context, v); }

    private void build() {
        ScrollView sv = new ScrollView(context);
        sv.setBackgroundColor(UI.BG);
        content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setPadding(dp(14), dp(14), dp(14), dp(24));
        // -1 and -2 are Android's MATCH_PARENT and WRAP_CONTENT: full width, height sized to the
        // content so it can scroll.
        sv.addView(content, new FrameLayout.LayoutParams(-1, -2));
        addView(sv, UI.lp(-1, 0, 1));
    }

    public void onShow() { render(); loadStats(); }

    private void render() {
        // Clearing first keeps repeated onShow calls or re-renders after logout from stacking
        // duplicate sections.
        content.removeAllViews();
        buildAccountCard();    // 头像 + 容量 + 登录/退出
        buildAssetGrid();      // 4个数字资产气泡
        // 三组功能入口
        addGroup("快捷功能", new String[]{"漆力AI 助手","漆力云盘","视频中心","全局搜索"},
                new int[]{R.drawable.ic_nav_ai,R.drawable.ic_nav_cloud,R.drawable.ic_nav_video,R.drawable.ic_nav_home},
                new Runnable[]{()->act.switchTab(2),()->act.switchTab(3),()->act.switchTab(1),()->SearchActivity.open(context)});
        // The 检查更新 entry creates a fresh UpdateChecker on every tap.
        addGroup("工具", new String[]{"下载管理","网页书签","检查更新","清理缓存"},
                new int[]{R.drawable.ic_nav_cloud,R.drawable.ic_nav_home,R.drawable.ic_nav_ai,R.drawable.ic_nav_profile},
                new Runnable[]{()->DownloadActivity.open(context),()->BrowserActivity.open(context,""),()->new UpdateChecker(context,true).check(),()->clearCache()});
        addGroup("账号", new String[]{"账号与安全","账号注销"},
                new int[]{R.drawable.ic_nav_profile,R.drawable.ic_nav_profile},
                new Runnable[]{()->act.gotoLogin(),()->doDeleteAccount()});
        // 法律与条款
        TextView legal = UI.text(context, "  隐私政策 · 用户协议 · 权限说明 · 联系我们", 13, UI.T2);
        legal.setTextColor(UI.BLUE);
        legal.setPadding(dp(14), dp(16), dp(14), dp(16));
        legal.setBackground(UI.round(UI.WHITE, 14, context));
        LinearLayout.LayoutParams llp = UI.lp(-1, -2); llp.topMargin = dp(16);
        legal.setLayoutParams(llp);
        legal.setOnClickListener(v -> showLegalSheet());
        content.addView(legal);

        // 版本号
        TextView ver = UI.text(context, "漆力浏览器 v2.6.1  ·  示例科技", 10, UI.T3);
        ver.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vlp = UI.lp(-1, -2); vlp.topMargin = dp(14);
        ver.setLayoutParams(vlp);
        content.addView(ver);
    }

    private void buildAccountCard() {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(VERTICAL);
        card.setBackground(UI.round(UI.WHITE, 16, context));
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        card.setLayoutParams(UI.lp(-1, -2));

        boolean logged = prefs.isLogin();
        // The login state is read once here, and the views and the button lambda below all use
        // that snapshot until the next render.
        String nick = logged ? prefs.getUserField("nickname", "用户") : "未登录";
        // 顶部：左头像 + 中列[名+副信息] + 右操作
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView av = new TextView(context);
        // Shows only the first character of the nickname: "张三" becomes "张", and an empty nickname
        // gives an empty avatar instead of throwing.
        av.setText(logged ? nick.substring(0, Math.min(1, nick.length())) : "漆");
        av.setTextColor(UI.WHITE); av.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        av.setTypeface(Typeface.DEFAULT_BOLD);
        av.setGravity(Gravity.CENTER);
        int sz = dp(52); av.setLayoutParams(UI.lp(sz, sz));
        av.setBackground(UI.round(UI.BLUE, 26, context));
        top.addView(av);

        // 中列
        LinearLayout mid = new LinearLayout(context);
        mid.setOrientation(VERTICAL);
        mid.setLayoutParams(UI.lp(0, -2, 1));
        mid.setPadding(dp(12), 0, 0, 0);
        TextView name = UI.text(context, logged ? nick : "点击登录漆力浏览器", 16, UI.T1);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        mid.addView(name);
        TextView sub = UI.text(context, logged ? "漆力账号 · 数据已同步" : "登录后云盘与 AI 记录可同步", 11, UI.T3);
        LinearLayout.LayoutParams sl = UI.lp(-2, -2); sl.topMargin = dp(4); sub.setLayoutParams(sl);
        mid.addView(sub);
        top.addView(mid);

        // 右操作：登录/退出 切换
        TextView btn = UI.text(context, logged ? "退出" : "登录 ›", 13, logged ? UI.T3 : UI.BLUE);
        btn.setPadding(dp(8), 0, 0, 0);
        btn.setOnClickListener(v -> {
            // Replacing badges with a zeroed array before render makes the rebuilt grid show "—"
            // in every cell; render then draws the logged-out card, which clears capBar.
            if (logged) { prefs.logout(); badges = new int[4]; Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show(); render(); }
            else act.gotoLogin();
        });
        top.addView(btn);
        card.addView(top);

        if (logged) {
            // 容量：标签 + 进度条（数据来自 /v1/me/stats）
            TextView capLab = UI.text(context, "云盘容量", 11, UI.T3);
            LinearLayout.LayoutParams cl = UI.lp(-2, -2); cl.topMargin = dp(14); capLab.setLayoutParams(cl);
            card.addView(capLab);
            ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // The bar runs 0–100 so loadStats can pass a plain percentage.
            bar.setMax(100);
            LinearLayout.LayoutParams pl = UI.lp(-1, dp(6)); pl.topMargin = dp(6); bar.setLayoutParams(pl);
            bar.setProgress(0);
            card.addView(bar);
            capBar = bar;
        } else capBar = null;
        content.addView(card);
    }

    private void buildAssetGrid() {
        TextView title = UI.text(context, "  我的数据", 13, UI.T2);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tlp = UI.lp(-2, -2); tlp.topMargin = dp(18); tlp.bottomMargin = dp(8);
        title.setLayoutParams(tlp);
        content.addView(title);

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(HORIZONTAL);
        grid.setBackground(UI.round(UI.WHITE, 14, context));
        grid.setPadding(dp(8), dp(14), dp(8), dp(14));
        grid.setLayoutParams(UI.lp(-1, -2));
        String[] labs = {"我的收藏","阅读历史","下载管理","网页书签"};
        int[] icons = {R.drawable.ic_nav_profile, R.drawable.ic_nav_video, R.drawable.ic_nav_cloud, R.drawable.ic_nav_home};
        Runnable[] acts = {()->CollectionActivity.open(context,"favorites"),
                ()->CollectionActivity.open(context,"history"),
                ()->DownloadActivity.open(context),
                ()->BrowserActivity.open(context,"")};
        // The loop is fixed at 4 and indexes labs, icons, acts and badges together, so all four
        // arrays must keep exactly four entries in the same order.
        for (int i=0;i<4;i++){
            LinearLayout cell = new LinearLayout(context); cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER); cell.setLayoutParams(UI.lp(0, -2, 1));
            ImageView io = new ImageView(context); io.setImageResource(icons[i]);
            io.setColorFilter(UI.BLUE); io.setLayoutParams(UI.lp(dp(24), dp(24)));
            // The number is the cell's second child, after the icon; loadStats reads it back by
            // that position, so the add order on the cell matters.
            TextView num = UI.text(context, badges[i]>0 ? String.valueOf(badges[i]) : "—", 13, UI.BLUE);
            num.setTypeface(Typeface.DEFAULT_BOLD); num.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams nl = UI.lp(-2, -2); nl.topMargin=dp(6); num.setLayoutParams(nl);
            TextView lab = UI.text(context, labs[i], 11, UI.T2); lab.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ll = UI.lp(-2, -2); ll.topMargin=dp(3); lab.setLayoutParams(ll);
            cell.addView(io); cell.addView(num); cell.addView(lab);
            final Runnable a = acts[i];
            // Copying acts[i] into a final local lets the lambda capture it.
            cell.setOnClickListener(v->a.run());
            grid.addView(cell);
        }
        content.addView(grid);
    }

    /** 异步拉取徽章与容量（登录后有效），失败安静。 */
    private void loadStats() {
        // Logged-out users get no request. capBar is null and logging out zeroed the badges.
        if (!prefs.isLogin()) return;
        Api.get("/v1/me/stats", new Api.Callback() {
            // View.post runs the parsing and view updates on the UI thread, whatever thread the
            // callback arrives on.
            public void onOk(String body) { post(() -> {
                JSONObject o = Api.obj(body);
                int fav = o.optInt("favorites", 0);
                int hist = o.optInt("history", 0);
                long used = o.optLong("used_bytes", 0);
                // A missing quota defaults to 1, so the division below cannot divide by zero.
                long quota = o.optLong("quota_bytes", 1);
                int files = o.optInt("files", 0);
                // Only the first three slots are written, from favorites, history and files; slot
                // 3 keeps its current value.
                badges[0] = fav; badges[1] = hist; badges[2] = files;
                // Example: used 500 and quota 2000 give 25; used 3000 against 2000 gives 150,
                // which the min below caps at 100; a quota of 0 or less shows 0.
                int pct = quota > 0 ? (int)(used * 100 / quota) : 0;
                if (capBar != null) capBar.setProgress(Math.min(100, pct));
                // 资产网格是 content 中唯一有 4 个子项的 LinearLayout
                int idx = -1;
                for (int i=0;i<content.getChildCount();i++){
                    View v = content.getChildAt(i);
                    // The search depends on child counts: the account card has 1 or 3 children,
                    // and a menu group of n rows has 2n−1 (rows plus dividers). Changing a group
                    // to 2.5 rows' worth of children, e.g. three rows making 5, is fine, but any
                    // container reaching exactly 4 would be found instead of the grid.
                    if (v instanceof LinearLayout && ((LinearLayout) v).getChildCount()==4) idx = i;
                }
                // The cells are rewritten on every reply, so counts that dropped to zero show "—".
                if (idx>=0) {
                    // 原位刷新每个格子的数字（第 2 个子项）
                    LinearLayout grid = (LinearLayout) content.getChildAt(idx);
                    for (int k=0;k<4;k++){
                        // The cast assumes every grid cell is a LinearLayout whose child 1 is the
                        // number TextView, as built in buildAssetGrid.
                        TextView num = (TextView) ((LinearLayout) grid.getChildAt(k)).getChildAt(1);
                        num.setText(badges[k]>0 ? String.valueOf(badges[k]) : "—");
                    }
                }
            }); }
            // Failures leave the bar at 0 and the badges as they are, with no message.
            public void onFail(String m) { /* 安静 */ }
        });
    }

    // ===== 缓存清理 =====
    private void clearCache() {
        // Any exception from listing or deleting turns into the failure toast, so a success toast
        // means only that nothing threw.
        try {
            deleteDir(context.getCacheDir());
            Toast.makeText(context, "缓存已清理", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(context, "清理失败", Toast.LENGTH_SHORT).show(); }
    }
    /**
     * The recursion deletes only regular files; folders, including the cache root, stay in place.
     * The result of each delete is not checked.
     */
    private void deleteDir(File dir){ if(dir==null||!dir.exists())return; File[] fs=dir.listFiles(); if(fs!=null) for(File f:fs){ if(f.isDirectory())deleteDir(f); else f.delete(); } }

    /** 法律与条款面板：条目进入 ArticleActivity 全文页 */
    private void showLegalSheet() {
        // names and keys are parallel arrays picked by the dialog's "which" index, so their order
        // and length must match.
        final String[] names = {"隐私政策","用户协议","权限与SDK说明","联系我们 / 客服","账号注销说明"};
        final String[] keys  = {"privacy" , "terms" , "permissions"    , "contact"     ,"account_delete"};
        new AlertDialog.Builder(context)
            .setTitle("法律与说明")
            .setItems(names, (d, which) -> openLegal(keys[which]))
            .setNegativeButton("关闭", null)
            .show();
    }

    /** 打开全文：复用 ArticleActivity，按 legal 键指定内容 */
    private void openLegal(String key) {
        // If startActivity throws, for example when the activity cannot be resolved, the user sees
        // "暂无内容" instead of a crash.
        try {
            Intent it = new Intent(context, ArticleActivity.class);
            // id 0 together with the legal key is passed so ArticleActivity can tell a legal text
            // apart from an article.
            it.putExtra("id", 0);
            it.putExtra("legal", key);
            context.startActivity(it);
        } catch (Exception e) { Toast.makeText(context, "暂无内容", Toast.LENGTH_SHORT).show(); }
    }

    // ===== 账号注销 —— 二次确认后调用后端不可逆注销 =====
    private void doDeleteAccount() {
        // Logged-out users are sent to login instead of seeing the delete dialogs.
        if (!prefs.isLogin()) { Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show(); act.gotoLogin(); return; }
        new AlertDialog.Builder(context)
            .setTitle("注销账号")
            .setMessage("注销后将永久删除您的账号及全部数据（云盘文件、分享、收藏、历史、AI 对话），且无法恢复。此操作不可撤销，确认继续？")
            .setPositiveButton("确认注销", (d, w) -> confirmDelete())
            .setNegativeButton("取消", null).show();
    }
    /**
     * Second confirmation; the request is sent only after both dialogs are accepted.
     */
    private void confirmDelete() {
        // 二次确认
        new AlertDialog.Builder(context)
            .setTitle("再次确认")
            .setMessage("此操作将立即删除账号全部数据，无法撤回。确认继续？")
            .setPositiveButton("我确认删除", (d, w) -> {
                Api.post("/v1/account/delete", "{\"confirm\":\"DELETE\"}", new Api.Callback() {
                    public void onOk(String body) { post(() -> {
                        // On success the local session and counts are cleared and the page is
                        // redrawn logged out, matching the logout button.
                        prefs.logout(); badges = new int[4]; Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show(); render();
                    }); }
                    // The failure message is shown on the UI thread and the session is kept.
                    public void onFail(String m) { post(() -> Toast.makeText(context, "注销失败：" + m, Toast.LENGTH_SHORT).show()); }
                });
            })
            .setNegativeButton("取消", null).show();
    }

    /**
     * labels, icons and acts are parallel arrays indexed by the same i; icons or acts shorter than
     * labels throw ArrayIndexOutOfBoundsException.
     */
    private void addGroup(String title, String[] labels, int[] icons, Runnable[] acts) {
        TextView tv = UI.text(context, " " + title, 13, UI.T2);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams tp = UI.lp(-2, -2); tp.topMargin = dp(16); tp.bottomMargin = dp(8);
        tv.setLayoutParams(tp); content.addView(tv);
        LinearLayout group = new LinearLayout(context); group.setOrientation(VERTICAL);
        group.setBackground(UI.round(UI.WHITE, 14, context));
        group.setPadding(dp(12), dp(4), dp(12), dp(4));
        group.setLayoutParams(UI.lp(-1, -2));
        for (int i=0;i<labels.length;i++){
            LinearLayout row = new LinearLayout(context); row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(12), dp(4), dp(12));
            ImageView io = new ImageView(context); io.setImageResource(icons[i]);
            io.setColorFilter(UI.BLUE);
            int s = dp(20); io.setLayoutParams(UI.lp(s, s));
            TextView t = UI.text(context, labels[i], 14, UI.T1);
            t.setLayoutParams(UI.lp(0, -2, 1)); t.setPadding(dp(12), 0, 0, 0);
            TextView arr = UI.text(context, "›", 20, UI.T3);
            row.addView(io); row.addView(t); row.addView(arr);
            final Runnable a = acts[i];
            row.setOnClickListener(v->a.run());
            group.addView(row);
            // Dividers go only between rows, so four labels produce three one-pixel dividers and
            // seven children in the group.
            if (i<labels.length-1) { View d = new View(context); d.setBackgroundColor(UI.LINE); d.setLayoutParams(UI.lp(-1,1)); group.addView(d); }
        }
        content.addView(group);
    }
}
