package com.telnoza.yalkun;

import android.app.Application;

/** 应用入口：Api 在后台线程读 Prefs（令牌与服务器地址）时用这个 Context。 */
public class App extends Application {
    static App ctx;
    @Override public void onCreate() { super.onCreate(); ctx = this; }
}
