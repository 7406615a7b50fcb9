package com.telnoza.yalkun;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The start: Robolectric hosts the app. Base starts the replacement server from stubs/ on its
 * default data and points api_base at it; this launches MainActivity, waits for the home feed and
 * the server's categories, and prints the home screen. Run: mvn -q test -Dtest=RunApp
 */
public class RunApp extends Base {
    static String texts(View v) {
        return all(v, TextView.class).stream().map(t -> t.getText().toString().trim()).filter(s -> !s.isEmpty()).collect(Collectors.joining("  |  "));
    }

    @Test public void run() {
        MainActivity a = main();
        waitFor(() -> HomeTest.loaded(a) && text(a, "推荐") != null && ((ViewGroup) text(a, "推荐").getParent()).getChildCount() > 1);
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("\n== top bar:    " + texts(one(a, HomePage.class).getChildAt(0)));
        System.out.println("== categories: " + texts((View) text(a, "推荐").getParent()));
        System.out.println("== feed:");
        ListView l = one(a, ListView.class);
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("   " + texts(l.getAdapter().getView(i, null, l)));
        System.out.println("== tabs:       " + texts(root.getChildAt(root.getChildCount() - 1)) + "\n");
    }
}
