/*
 * Collects the colour palette and small static helpers that the code-built screens use instead of
 * layout files. These cover dp conversion, single- and multi-line text views, rounded backgrounds,
 * LinearLayout params, margins and a one-character badge. round, roundStroke and margins take
 * sizes in dp and convert them here, so callers pass design units, not pixels.
 */
package com.telnoza.yalkun;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 通用 UI 工具：颜色常量、dp、带圆角的背景、文字样式。全用原生 View 构建。 */
public class UI {
    /**
     * Colours are packed ARGB ints with full alpha in the top byte.
     */
    public static final int BG = 0xfff6f8fb;       // 整体背景 灰蓝
    public static final int WHITE = 0xffffffff;    // 卡片/标签
    public static final int T1 = 0xff151922;       // 主文字
    public static final int T2 = 0xff6b7280;       // 正文描述 中灰
    public static final int T3 = 0xff9aa1b1;       // 注释/文字 浅灰
    public static final int LINE = 0xffe8ecf3;     // 分割线
    public static final int PURPLE = 0xff8b7cf6;   // 紫
    public static final int GREEN = 0xff38b585;    // 绿
    public static final int BLUE  = 0xff4a7df6;    // 蓝
    public static final int RED   = 0xfff2605b;    // 醒目红
    /**
     * Not final, so each use reads the current value; SearchActivity uses it for the search button
     * and the web badge.
     */
    public static int ACCENT = 0xff4a7df6;         // 主色
    /** 主色固定为蓝，忽略传入值。 */
    public static void setAccent(int c) { ACCENT = 0xff4a7df6; }

    public static int dp(Context c, float v) {
        // applyDimension returns a float and the cast truncates, e.g. 12 dp at density 1.5 gives
        // 18 px, and 1 dp at 2.625 gives 2 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    public static TextView text(Context c, String s, int sp, int color) {
        TextView t = new TextView(c);
        // A null string shows as empty instead of failing.
        t.setText(s == null ? "" : s);
        // Size is set in dip units, so the system font-scale setting doesn't change it.
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        t.setTextColor(color);
        t.setMaxLines(1);
        // One line with a trailing ellipsis; multiText lifts the line limit.
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    public static TextView multiText(Context c, String s, int sp, int color) {
        TextView t = text(c, s, sp, color);
        // Ellipsize END stays set, so a caller that later caps lines, as the result list does with
        // 2, still gets a trailing ellipsis.
        t.setMaxLines(Integer.MAX_VALUE);
        return t;
    }

    /** 圆角纯色背景 */
    public static GradientDrawable round(int color, float radius, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radius));
        return g;
    }

    /** 带描边的圆角背景 */
    public static GradientDrawable roundStroke(int fill, int stroke, float radius, float strokeW, Context c) {
        GradientDrawable g = round(fill, radius, c);
        // Stroke width is in dp and drawn over the rounded fill from round.
        g.setStroke(dp(c, strokeW), stroke);
        return g;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }
    public static LinearLayout.LayoutParams lp(int w, int h, int weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    public static void margins(ViewGroup.LayoutParams lpp, int l, int t, int r, int b, Context c) {
        // Params without margin support are silently left unchanged.
        if (lpp instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams) lpp).setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
    }

    /** 源站标识小标签(取来源首字) */
    public static TextView sourceBadge(Context c, String source, int color) {
        TextView b = new TextView(c);
        // An empty or missing source falls back to a fixed character; otherwise only the first
        // char is shown.
        b.setText(source == null || source.length() == 0 ? "漆" : source.substring(0, 1));
        b.setTextColor(WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        // A fixed 16 dp square, with text centred inside.
        int sz = dp(c, 16);
        b.setBackground(round(color, 5, c));
        b.setLayoutParams(lp(sz, sz));
        return b;
    }

    /** 白底顶栏：返回 + 标题（标题 TextView 为第 2 个子项）。 */
    public static LinearLayout header(Activity a, String title) {
        LinearLayout h = new LinearLayout(a); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL);
        h.setBackgroundColor(WHITE); h.setPadding(dp(a,12), dp(a,12), dp(a,12), dp(a,12));
        ImageView back = new ImageView(a); back.setImageResource(R.drawable.ic_back); back.setColorFilter(T1);
        back.setLayoutParams(lp(dp(a,24), dp(a,24))); back.setOnClickListener(v -> a.finish());
        TextView t = text(a, title, 16, T1); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(dp(a,12), 0, dp(a,8), 0);
        h.addView(back); h.addView(t, lp(0, -2, 1));
        return h;
    }

    /** 列表行：标题 + 灰色副行，点击由调用方设置。 */
    public static LinearLayout row(Context c, String title, String sub) {
        LinearLayout r = new LinearLayout(c); r.setOrientation(LinearLayout.VERTICAL); r.setBackgroundColor(WHITE);
        r.setPadding(dp(c,16), dp(c,12), dp(c,16), dp(c,12));
        TextView t = multiText(c, title, 15, T1); t.setMaxLines(2); r.addView(t);
        TextView s = text(c, sub, 11, T3); s.setPadding(0, dp(c,5), 0, 0); r.addView(s);
        LinearLayout.LayoutParams p = lp(-1, -2); p.bottomMargin = 1; r.setLayoutParams(p);
        return r;
    }
}
