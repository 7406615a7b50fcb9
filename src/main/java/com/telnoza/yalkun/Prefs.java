package com.telnoza.yalkun;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地设置：登录令牌与用户、云端浏览器配置、搜索引擎、服务器地址。 */
public class Prefs {
    private final Context c; private final SharedPreferences sp;
    public Prefs(Context ctx) { c = ctx; sp = ctx.getSharedPreferences("qili_prefs", Context.MODE_PRIVATE); }

    public boolean isLogin() { return getToken().length() > 0; }
    public String getToken() { return sp.getString("token", ""); }
    public void setLogin(String token, String userJson) { sp.edit().putString("token", token).putString("user", userJson).apply(); }
    public String getUserField(String key, String def) { return Api.obj(sp.getString("user", "")).optString(key, def); }
    public void logout() { sp.edit().remove("token").remove("user").apply(); }
    public void setBrowserConfig(String json) { sp.edit().putString("browser_config", json).apply(); }
    public void setSearchEngine(String se) { sp.edit().putString("search_engine", se).apply(); }
    public String getSearchEngine() { return sp.getString("search_engine", "bing"); }
    /** 服务器地址：默认取 R.string.api_base，可被 "api_base" 设置覆盖。 */
    public String apiBase() { return sp.getString("api_base", c.getString(R.string.api_base)); }
}
