/*
 * Covers the login dialog's checks, the nickname shown after a successful login, logging out, and
 * how Api reports a server error compared with a connection error.
 */
package com.telnoza.yalkun;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;

public class LoginTest extends Base {
    @Test public void loginShowsNicknameRefusesBadInputAndLogoutClearsIt() {
        MainActivity a = main(); a.switchTab(4);
        click(a, "登录 ›");
        // Pressing the positive button with both fields empty is expected to give a toast, not a
        // request.
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("请输入账号和密码");
        login(a, "demo", "wrong"); waitToast("账号或密码错误");
        assertFalse(new Prefs(a).isLogin());
        login(a, "demo", "123456"); waitFor(() -> text(a, "小帆") != null);
        assertEquals("小帆", new Prefs(a).getUserField("nickname", ""));
        click(a, "退出");
        assertFalse(new Prefs(a).isLogin());
        assertNotNull(text(a, "点击登录"));
    }

    @Test public void apiFailsWithServerMessageOrConnectionError() {
        main();
        // The server answers an unknown legal key with 404 and an error message, and Api is
        // expected to pass that message to onFail.
        assertEquals("fail: 条款不存在", call("GET", "/v1/legal/nope", null));
        srv.stop();
        String m = call("GET", "/v1/legal/privacy", null);
        // With nothing listening on the port, the failure message is expected to mention that the
        // connection was refused.
        assertTrue(m, m.startsWith("fail: ") && m.contains("refused"));
    }
}
