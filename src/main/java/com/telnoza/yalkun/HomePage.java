/*
 * Builds the home tab: a top bar with a search entry and a scan button, then one scrolling column
 * holding a five-cell shortcut grid, a row of category tabs, a "continue watching" strip and a
 * news feed list. onShow drives all loading. It retries the feed until one request succeeds,
 * refreshes the resume strip on every call, and on its first call fetches browser settings and the
 * category names. Network replies come back through the overridden post. The selected category
 * field is shared by the tabs, the grid and loadFeed, and it decides whether a late reply may
 * redraw the list. Rows with negative ids are skeleton or error placeholders that ViewHolder draws
 * differently and the click handler ignores.
 */
package com.telnoza.yalkun;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HomePage extends LinearLayout {
  /**
   * The default category must equal the first tab name in buildCats, so that tab starts
   * highlighted.
   */
  private Context c; private LinearLayout cats; private String category="推荐";
  private FeedAdapter adapter; private ListView list; private ProgressBar loading;
  private FeedCache cache;
  private Prefs prefs;
  private LinearLayout resumeBar;
  /**
   * Set only after a successful reply for the selected category; onShow keeps calling loadFeed
   * while it stays false.
   */
  private boolean loaded=false;
  /**
   * Stays null until the category reply yields at least one name beyond the default; buildCats
   * then falls back to the single default tab.
   */
  private String[] dynCats=null;
  /**
   * Set before the requests go out, so each instance asks for settings and categories at most
   * once, even if both requests fail.
   */
  private boolean configLoaded=false;

  /**
   * c must be assigned before build, because every view in build is created with it.
   */
  public HomePage(Context ctx) { super(ctx); c=ctx; cache=new FeedCache(c); prefs=new Prefs(c); setOrientation(VERTICAL); setBackgroundColor(UI.BG); build(); }

  private void build() {
    // top
    LinearLayout top=new LinearLayout(c); top.setOrientation(HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
    top.setBackgroundColor(UI.WHITE); top.setPadding(UI.dp(c,18),UI.dp(c,12),UI.dp(c,18),UI.dp(c,12)); top.setLayoutParams(UI.lp(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
    TextView brand=new TextView(c); brand.setText("云帆浏览器"); brand.setTextColor(UI.ACCENT); brand.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18f); brand.setTypeface(Typeface.DEFAULT_BOLD); top.addView(brand);
    TextView sb=UI.text(c,"  搜索或输入网址",13,UI.T3); sb.setSingleLine(true); sb.setPadding(UI.dp(c,12),UI.dp(c,9),UI.dp(c,12),UI.dp(c,9));
    sb.setBackground(UI.round(0xFFF2F4F8,18,c)); LinearLayout.LayoutParams lp=UI.lp(0,LayoutParams.WRAP_CONTENT,1); lp.leftMargin=UI.dp(c,14); sb.setLayoutParams(lp);
    // An empty address opens the browser screen with nothing loaded.
    sb.setOnClickListener(v->BrowserActivity.open(c,"")); top.addView(sb);
    TextView scan=UI.text(c,"⌗",18,UI.ACCENT); scan.setPadding(UI.dp(c,8),0,0,0); scan.setOnClickListener(v->QRActivity.open(c)); top.addView(scan);
    addView(top);
    ScrollView scroll=new ScrollView(c); scroll.setFillViewport(false);
    LinearLayout content=new LinearLayout(c); content.setOrientation(VERTICAL); content.setBackgroundColor(UI.BG);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
    scroll.addView(content,new FrameLayout.LayoutParams(-1,-2));
    // Zero height with weight 1 lets the scroll view take all height left below the top bar.
    addView(scroll,UI.lp(LayoutParams.MATCH_PARENT,0,1));
    // 快捷入口宫格
    String[] names={" AI解读"," 视频"," 云盘"," 新闻"," 书签"};
    // Parallel to names by index; NavAdapter counts names but indexes icons, so both arrays must
    // stay the same length.
    int[] icons={R.drawable.ic_nav_ai,R.drawable.ic_nav_video,R.drawable.ic_nav_cloud,R.drawable.ic_nav_home,R.drawable.ic_nav_profile};
    GridView gv=new GridView(c); gv.setNumColumns(5); gv.setAdapter(new NavAdapter(names,icons));
    gv.setLayoutParams(UI.lp(LayoutParams.MATCH_PARENT,UI.dp(c,74))); gv.setBackgroundColor(UI.WHITE); gv.setVerticalSpacing(0); gv.setHorizontalSpacing(0); gv.setPadding(0,UI.dp(c,8),0,UI.dp(c,8));
    // Cases follow grid positions in names. Casting c needs this page to be created with a
    // MainActivity context. Position 3 resets to the default tab and reloads its feed.
    gv.setOnItemClickListener((p,v,i,id)->{ MainActivity a=(MainActivity)c; switch(i){case 0:a.switchTab(2);break;case 1:a.switchTab(1);break;case 2:a.switchTab(3);break;case 3:category="推荐";buildCats();loadFeed();break;case 4:BrowserActivity.open(c,"");break;}});
    content.addView(gv);
    // gap
    View gap=new View(c); gap.setBackgroundColor(UI.BG); gap.setLayoutParams(UI.lp(LayoutParams.MATCH_PARENT,UI.dp(c,8))); content.addView(gap);
    // cats
    cats=new LinearLayout(c); cats.setOrientation(HORIZONTAL); cats.setBackgroundColor(UI.WHITE); cats.setPadding(UI.dp(c,8),UI.dp(c,8),UI.dp(c,8),UI.dp(c,8)); cats.setLayoutParams(UI.lp(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)); content.addView(cats);
    // At this point dynCats is still null, so only the default tab appears until the category
    // reply arrives.
    buildCats();
    // continue watching bar
    resumeBar=new LinearLayout(c); resumeBar.setOrientation(VERTICAL); resumeBar.setBackgroundColor(UI.WHITE); resumeBar.setVisibility(GONE);
    content.addView(resumeBar,UI.lp(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));

    // list
    adapter=new FeedAdapter(); list=new ListView(c); list.setAdapter(adapter); list.setDividerHeight(UI.dp(c,1)); list.setDivider(new android.graphics.drawable.ColorDrawable(UI.LINE)); list.setBackgroundColor(UI.WHITE);
    // id <= 0 covers both placeholder kinds (-1, -2) and items whose JSON had no id, since optInt
    // then yields 0.
    list.setOnItemClickListener((p,v,i,id)->{ FeedItem it=adapter.getItem(i); if(it.id<=0)return; ArticleActivity.open(c,it.id); });
    // The fixed 3000dp height gives the list a definite size inside the scrolling column instead
    // of letting it measure itself there.
    list.setLayoutParams(UI.lp(LayoutParams.MATCH_PARENT,UI.dp(c,3000))); content.addView(list);
    loading=new ProgressBar(c); loading.setLayoutParams(UI.lp(UI.dp(c,30),UI.dp(c,30))); LinearLayout lwrap=new LinearLayout(c); lwrap.setGravity(Gravity.CENTER); lwrap.setPadding(0,UI.dp(c,30),0,UI.dp(c,30)); lwrap.addView(loading); content.addView(lwrap);
  }

  /**
   * Rebuilds every tab from scratch and highlights by string equality; e.g. with dynCats
   * {"推荐","科技"} and category "科技", only the second tab gets the blue text and rounded background.
   * If the selected name is not in the list, no tab is highlighted. Each tab's click sets the
   * category, redraws the tabs and reloads the feed.
   */
  private void buildCats() { cats.removeAllViews(); String[] srcC = dynCats==null? new String[]{"推荐"} : dynCats; for(String s:srcC){ TextView t=UI.text(c,s,14,s.equals(category)?UI.BLUE:UI.T2); t.setGravity(Gravity.CENTER); t.setPadding(UI.dp(c,14),UI.dp(c,7),UI.dp(c,14),UI.dp(c,7)); if(s.equals(category))t.setBackground(UI.round(0xFFEEF2FF,14,c)); LinearLayout.LayoutParams tp=UI.lp(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); tp.rightMargin=UI.dp(c,4); t.setLayoutParams(tp); t.setOnClickListener(v->{category=s;buildCats();loadFeed();}); cats.addView(t);} }

  public void onShow() { if(!loaded) loadFeed();
    // The settings reply is handled on the request thread and ignores any parse error, defaulting
    // the engine to "bing". The category reply is posted to the main thread, always starts its
    // list with "推荐", and skips empty or duplicate names. It replaces the tabs only when at least
    // one extra name survives.
    loadResume();
    // 拉取云端浏览器配置（搜索引擎等）
    if(!configLoaded){ configLoaded=true; Api.get("/v1/browser-config",new Api.Callback(){public void onOk(String body){try{org.json.JSONObject cf=Api.obj(body); prefs.setBrowserConfig(body); String se=cf.optString("search_engine","bing"); prefs.setSearchEngine(se);}catch(Exception e){}} public void onFail(String m){}}); 
      // 动态加载 RSS 分类
      Api.get("/v1/rss/categories", new Api.Callback(){ public void onOk(String b){ post(()->{ org.json.JSONArray a=Api.obj(b).optJSONArray("items"); java.util.List<String> l=new java.util.ArrayList<>(); l.add("推荐"); if(a!=null)for(int i=0;i<a.length();i++){ org.json.JSONObject o=a.optJSONObject(i); if(o==null)continue; String nm=o.optString("name",""); if(!nm.isEmpty()&&!l.contains(nm))l.add(nm);} if(l.size()>1){ dynCats=l.toArray(new String[0]); buildCats(); }}); } public void onFail(String m){} }); } }

  private void loadResume(){
    // Logged-out users never see the strip; it is hidden again in case an earlier login had shown
    // it.
    if(!prefs.isLogin()||resumeBar==null){ if(resumeBar!=null)resumeBar.setVisibility(GONE); return; }
    Api.get("/v1/play/recent?limit=8", new Api.Callback(){ public void onOk(String b){ post(()->{
      org.json.JSONArray a=Api.obj(b).optJSONArray("items");
      // An empty or missing items array hides the strip rather than showing a bare title.
      if(a==null||a.length()==0){resumeBar.setVisibility(GONE);return;}
      // Cleared first, because onShow calls this on every show and cards would otherwise pile up.
      resumeBar.removeAllViews();
      TextView title=UI.text(c," 继续观看",14,UI.T1); title.setTypeface(Typeface.DEFAULT_BOLD); title.setPadding(0,UI.dp(c,12),0,UI.dp(c,8)); resumeBar.addView(title);
      HorizontalScrollView hs=new HorizontalScrollView(c);
      LinearLayout row=new LinearLayout(c); row.setOrientation(HORIZONTAL); row.setPadding(UI.dp(c,4),0,UI.dp(c,4),UI.dp(c,10));
      for(int i=0;i<a.length();i++){ org.json.JSONObject r=a.optJSONObject(i); if(r==null)continue;
        // Missing fields fall back to episode 1, 0 percent and a generic title; a missing video_id
        // gives 0.
        final int vid=r.optInt("video_id"); final int ep=r.optInt("episode_no",1); final String t=r.optString("title","继续观看"); int pct=r.optInt("percent",0);
        LinearLayout card=new LinearLayout(c); card.setOrientation(VERTICAL); card.setBackground(UI.round(UI.WHITE,10,c)); card.setPadding(UI.dp(c,8),UI.dp(c,2),UI.dp(c,8),UI.dp(c,8));
        LinearLayout.LayoutParams cp=UI.lp(UI.dp(c,130),LayoutParams.WRAP_CONTENT); cp.rightMargin=UI.dp(c,8); card.setLayoutParams(cp);
        ImageView cov=new ImageView(c); cov.setScaleType(ImageView.ScaleType.CENTER_CROP); cov.setLayoutParams(UI.lp(UI.dp(c,114),UI.dp(c,66))); cov.setBackground(UI.round(0xFFE8EDF6,8,c));
        // Without a cover URL the card keeps its rounded tinted background as a blank thumbnail.
        String cu=r.optString("cover",""); if(cu.length()>0) ImageLoader.load(cu,cov);
        TextView tt=UI.text(c,t,11,UI.T1); tt.setPadding(0,UI.dp(c,6),0,0); tt.setLayoutParams(UI.lp(UI.dp(c,114),LayoutParams.WRAP_CONTENT));
        // e.g. percent 45 and episode 3 give "看到 45%  ·  第3集".
        TextView pt=UI.text(c,"看到 "+pct+"%  ·  第"+ep+"集",10,UI.T3); pt.setPadding(0,UI.dp(c,3),0,0);
        card.addView(cov); card.addView(tt); card.addView(pt);
        card.setOnClickListener(v->PlayerActivity.open(c,t,"",vid,ep));
        row.addView(card);
      }
      // The strip is shown only after all cards are added, so it never appears half built.
      hs.addView(row); resumeBar.addView(hs); resumeBar.setVisibility(VISIBLE);
    });} public void onFail(String m){post(()->resumeBar.setVisibility(GONE));}});
  }

  private void loadFeed() {
    // Cached rows render at once; with an empty cache, six skeleton rows fill the list until the
    // request returns.
    // A reply for a category that is no longer selected only fills that category's cache.
    final String cat=category; final org.json.JSONArray cached=cache.getList(cat);   // 秒开：先渲染缓存
    // The cached array is kept so that an empty or failed reply can fall back to it later.
    if(cached.length()>0)renderList(cached); else showSkeleton();
    loading.setVisibility(VISIBLE);
    // The category name is URL-encoded because tab names are non-ASCII text.
    Api.get("/v1/feed?category="+android.net.Uri.encode(cat)+"&page_size=60", new Api.Callback(){
      public void onOk(final String b){ post(()->{
        org.json.JSONArray fresh=Api.obj(b).optJSONArray("items");
        // Only non-empty replies are saved, so an empty answer never overwrites a useful cache.
        if(fresh!=null&&fresh.length()>0)cache.saveList(cat,fresh);  // 缓存最新，下次秒开
        if(!cat.equals(category))return; loading.setVisibility(GONE);
        // An empty reply redraws the cached rows, which replaces any skeleton rows shown
        // meanwhile.
        renderList(fresh!=null&&fresh.length()>0?fresh:cached);
        loaded=true;
        // The toast fires only when both the reply and the cache were empty.
        if(adapter.getCount()==0)android.widget.Toast.makeText(c,"暂无资讯，请在后台抓取 RSS",android.widget.Toast.LENGTH_LONG).show();
      });}
      // loaded stays false here, so the next onShow retries. The error row appears only when there
      // is no cache; otherwise the cached rows stay with a short notice.
      public void onFail(String m){ post(()->{ if(!cat.equals(category))return; loading.setVisibility(GONE);
        renderList(cached); if(cached.length()==0) showLoadError(m); else android.widget.Toast.makeText(c,"网络不可用，显示本地缓存内容",android.widget.Toast.LENGTH_SHORT).show();
      });}
    });
  }
  /**
   * Replies arrive on request threads, the first ones before the page is attached, where View.post
   * queues them in a run queue that loses one of two posted at once; so they go to the main looper.
   */
  @Override public boolean post(Runnable r){ return new android.os.Handler(android.os.Looper.getMainLooper()).post(r); }
  // 骨架屏占位
  private void showSkeleton(){ adapter.clear(); for(int i=0;i<6;i++){ FeedItem fi=new FeedItem(-1,"▓▓▓▓▓▓▓▓▓▓▓▓▓▓","","","","",0); adapter.add(fi);} adapter.notifyDataSetChanged(); }
  /**
   * A null message is replaced with a hint to check the network.
   */
  private void showLoadError(String m){ adapter.clear(); adapter.add(new FeedItem(-2,"加载失败："+(m==null?"请检查网络":m)+"\n下拉或切换分类重试","","","","",0)); adapter.notifyDataSetChanged(); }
  /**
   * Fields missing from the JSON become empty strings. The time uses published_at, then
   * fetched_at, then 0, which timeAgo shows as "最新".
   */
  private void renderList(org.json.JSONArray a){ adapter.clear(); if(a!=null)for(int i=0;i<a.length();i++){ org.json.JSONObject o=a.optJSONObject(i); if(o==null)continue; adapter.add(new FeedItem(o.optInt("id"),o.optString("title"),o.optString("summary"),o.optString("cover"),o.optString("source"),o.optString("category"),o.optLong("published_at",o.optLong("fetched_at",0)))); } adapter.notifyDataSetChanged(); }

  /**
   * id -1 marks a skeleton row, -2 an error row; real rows come from the feed JSON.
   */
  static class FeedItem { int id; String title,summary,cover,source,category; long time;
    FeedItem(int i,String t,String s,String cv,String src,String cat,long tm){id=i;title=t;summary=s;cover=cv;source=src;category=cat;time=tm;} }

  // 相对时间（N 分钟/小时/天前，一周以上显示月-日）
  private String timeAgo(long sec){ if(sec<=0)return "最新"; long d=System.currentTimeMillis()/1000-sec; if(d<3600)return Math.max(1,(int)(d/60))+" 分钟前"; if(d<86400)return (int)(d/3600)+" 小时前"; if(d<604800)return (int)(d/86400)+" 天前"; return new java.text.SimpleDateFormat("MM-dd").format(new java.util.Date(sec*1000)); }

  // === ViewHolder ===
  class ViewHolder {
    LinearLayout root; ImageView cover; TextView title, meta;
    /**
     * Turns a bare LinearLayout into a row: fixed 88x66dp cover on the left, and a weighted column
     * with a bold two-line title above a meta line.
     */
    ViewHolder(View v){
      root = (LinearLayout) v;
      root.setOrientation(HORIZONTAL);
      root.setPadding(UI.dp(c,14),UI.dp(c,13),UI.dp(c,14),UI.dp(c,13));
      root.setBackgroundColor(UI.WHITE);
      cover = new ImageView(c); cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
      int cw=UI.dp(c,88), ch=UI.dp(c,66); cover.setLayoutParams(UI.lp(cw,ch)); cover.setBackground(UI.round(0xFFF0F2F6,6,c));
      root.addView(cover);
      LinearLayout right = new LinearLayout(c); right.setOrientation(VERTICAL); right.setLayoutParams(UI.lp(0,LayoutParams.WRAP_CONTENT,1)); right.setPadding(UI.dp(c,12),0,0,0);
      title = UI.multiText(c,"",15,UI.T1); title.setTypeface(Typeface.DEFAULT_BOLD); title.setMaxLines(2); title.setLineSpacing(0,1.2f); right.addView(title);
      meta = UI.text(c,"",11,UI.T3); meta.setLayoutParams(UI.lp(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)); ((LinearLayout.LayoutParams)meta.getLayoutParams()).topMargin=UI.dp(c,8); right.addView(meta);
      root.addView(right, UI.lp(0,LayoutParams.WRAP_CONTENT,1));
    }
    void bind(FeedItem it){
      // Rows are recycled, so each branch resets what the others change. Here the title is greyed
      // and setImageResource(0) drops any image left from a previous article.
      if(it.id==-1){ title.setTextColor(0xFFE0E4EC); title.setText("▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓▓"); meta.setText("▓▓▓▓▓▓▓▓"); cover.setVisibility(VISIBLE); cover.setImageResource(0); cover.setBackground(UI.round(0xFFEEF1F6,6,c)); return; }
      if(it.id==-2){ // 加载失败占位
        title.setTextColor(0xFFE5484D); title.setText(it.title); title.setMaxLines(3); meta.setText(""); cover.setVisibility(GONE); return;
      }
      // Restores the colour and two-line limit that the skeleton or error branches may have
      // changed on this recycled row.
      title.setTextColor(UI.T1); title.setMaxLines(2); title.setText(it.title);
      // An empty or null source shows the app's own label instead.
      String src=(it.source==null||it.source.isEmpty())?"云帆资讯":it.source;
      // e.g. source "新华网" published two hours ago gives "新华网  ·  2 小时前".
      meta.setText(src + "  ·  " + timeAgo(it.time));
      // Clearing the background removes the placeholder tint under the loaded image; rows without
      // a cover hide the image view so the text takes the width.
      if(it.cover!=null&&it.cover.length()>0){ cover.setVisibility(VISIBLE); cover.setBackground(null); ImageLoader.load(it.cover,cover); }
      else cover.setVisibility(GONE);
    }
  }

  /**
   * clear and add do not notify the list; every caller follows them with notifyDataSetChanged.
   */
  class FeedAdapter extends BaseAdapter {
    private List<FeedItem> data=new ArrayList<>();
    void clear(){data.clear();}
    void add(FeedItem it){data.add(it);}
    public int getCount(){return data.size();}
    public FeedItem getItem(int i){return data.get(i);}
    /**
     * The id is just the position, not the article id; clicks read the article id from getItem.
     */
    public long getItemId(int i){return i;}
    public View getView(int i,View v,ViewGroup p){
      // A new row gets its ViewHolder stored as the tag; a recycled row reuses that holder, so
      // views are built once per row.
      ViewHolder vh; if(v==null){ v=new LinearLayout(c); vh=new ViewHolder(v); v.setTag(vh);} else vh=(ViewHolder)v.getTag();
      vh.bind(getItem(i)); return v;
    }
  }

  /**
   * Builds a fresh cell on every getView call with no recycling, which suits the fixed five-cell
   * grid.
   */
  class NavAdapter extends BaseAdapter {
    String[] names; int[] icons; NavAdapter(String[] n,int[] ic){names=n;icons=ic;}
    public int getCount(){return names.length;} public Object getItem(int i){return names[i];} public long getItemId(int i){return i;}
    public View getView(int i,View conv,ViewGroup p){
      LinearLayout cell=new LinearLayout(c); cell.setOrientation(VERTICAL); cell.setGravity(Gravity.CENTER);
      // Icon tint by position: 0 is blue, 1 and 2 purple, 3 and above blue.
      ImageView iv=new ImageView(c); iv.setImageResource(icons[i]); iv.setColorFilter(i==0?UI.BLUE:(i<3?UI.PURPLE:UI.BLUE));
      int sz=UI.dp(c,26); iv.setLayoutParams(UI.lp(sz,sz));
      // trim drops the leading space that every entry in names carries.
      TextView t=UI.text(c,names[i].trim(),11,UI.T2); LinearLayout.LayoutParams tp=UI.lp(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT); tp.topMargin=UI.dp(c,4); t.setLayoutParams(tp);
      cell.addView(iv); cell.addView(t); return cell;
    }
  }
}
