package com.telnoza.yalkun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Starts the replacement server for each test and points the app's api_base setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Base {
    StubServer srv;
    static org.robolectric.android.controller.ActivityController<?> ctl;  // the last one started()

    @Before public void up() throws Exception { serve(new File("stubs/data")); }
    @After public void down() { srv.stop(); }

    void serve(File data) throws Exception {
        if (srv != null) srv.stop();
        srv = StubServer.start(data, 0);
        prefs().edit().putString("api_base", "http://127.0.0.1:" + srv.port()).commit();
    }

    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("qili_prefs", 0); }

    /** Runs the main looper until the condition holds (requests run on their own threads). */
    static void waitFor(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }
    static void waitToast(String start) { waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start)); }

    static MainActivity main() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** The next activity that the app started, built and shown as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Class<T> c) {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null || !i.getComponent().getClassName().equals(c.getName())) throw new AssertionError("not started: " + c + ", got " + i);
        ctl = Robolectric.buildActivity(c, i).setup();
        return (T) ctl.get();
    }

    static <T extends View> List<T> all(View v, Class<T> c) {
        List<T> l = new ArrayList<>();
        if (c.isInstance(v)) l.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(all(((ViewGroup) v).getChildAt(i), c));
        return l;
    }
    static <T extends View> T one(Activity a, Class<T> c) { return all(a.getWindow().getDecorView(), c).get(0); }

    /** The first visible TextView whose text starts with s, or null. */
    static TextView text(View root, String s) {
        for (TextView t : all(root, TextView.class)) if (t.isShown() && t.getText().toString().startsWith(s)) return t;
        return null;
    }
    static TextView text(Activity a, String s) { return text(a.getWindow().getDecorView(), s); }
    static void click(Activity a, String s) { text(a, s).performClick(); }
    /** Clicks the row or cell that holds the label s. */
    static void tap(Activity a, String s) { ((View) text(a, s).getParent()).performClick(); }

    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Fills the login dialog that gotoLogin shows and presses 登录. */
    static void login(MainActivity a, String account, String password) {
        a.gotoLogin();
        List<EditText> e = all(dialog().getWindow().getDecorView(), EditText.class);
        e.get(0).setText(account); e.get(1).setText(password);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
    /** Calls the app's Api and waits for the answer body (or "fail: message"). */
    static String call(String method, String path, String body) {
        String[] got = new String[1];
        Api.Callback cb = new Api.Callback() { public void onOk(String b) { got[0] = b; } public void onFail(String m) { got[0] = "fail: " + m; } };
        if (method.equals("GET")) Api.get(path, cb); else Api.post(path, body, cb);
        waitFor(() -> got[0] != null);
        return got[0];
    }
    static MainActivity loggedIn() { MainActivity a = main(); login(a, "demo", "123456"); waitFor(() -> new Prefs(a).isLogin()); return a; }
}
