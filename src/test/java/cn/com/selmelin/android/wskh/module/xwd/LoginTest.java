/*
 * Exercises LoginActivity: the checks on empty fields, a rejected password, the remember box, the
 * buttons that open the other flows, and the long-press menu that opens environment settings. The
 * no-argument login helper launches the activity the way the portal does after a timeout, with
 * checkedId naming the tab to return to. The other helper fills both fields and taps the button. A
 * successful login lands on the portal with a new 32-digit hex uuid in its URL. Config.isShowGdzk
 * is static, so the test that sets it resets it in finally.
 */
package cn.com.selmelin.android.wskh.module.xwd;

import static cn.com.selmelin.android.wskh.module.xwd.PortalTest.SERVER;
import static cn.com.selmelin.android.wskh.module.xwd.PortalTest.portal;
import static cn.com.selmelin.android.wskh.module.xwd.PortalTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.com.selmelin.android.tools.config.ConfigPrefenceActivity;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;
import cn.com.selmelin.android.wskh.module.xwd.ui.LoginActivity;
import cn.com.selmelin.android.wskh.module.xwd.ui.XwdWebViewActivity;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;

/** Job 5: login (LoginActivity, XwdLoginThread); job 6: environment settings. */
public class LoginTest extends AppTestBase {

    private static Device login() {
        // checkedId names the tab a successful login returns to, which here is me_btn.
        return Device.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("checkedId", R.id.me_btn));
    }

    private static void login(Device device, String khh, String password) {
        device.type("username_edit", khh);
        device.type("password_edit", password);
        device.tap("btn_login");
    }

    @Test
    public void aTimedOutTabLogsInAndReturnsToThatTabWithTheSession() {
        Device device = portal(null);
        device.tap("me_btn");
        // Following the timeout page from a portal tab is what opens LoginActivity.
        device.link(SERVER + "/xwd/mobile/user/timeout.jsp");
        assertEquals(LoginActivity.class, device.current().getClass());
        login(device, "100001", "147258");
        assertEquals(XwdWebViewActivity.class, device.current().getClass());
        // The session id changes on every login, so the URL is matched as a pattern. \Q...\E
        // quotes the server address literally, and the uuid must be 32 lowercase hex digits.
        assertTrue(url(device), url(device).matches("\\Q" + SERVER + "/xwd/mobile/user/me?uuid=\\E[0-9a-f]{32}"));
        assertTrue(((RadioButton) device.current().findViewById(R.id.me_btn)).isChecked());
    }

    @Test
    public void aCustomerWithoutOccupationIsFirstSentToFillItIn() {
        Device device = login();
        login(device, "100003", "369147");
        // For customer 100003 the login goes to bczy_tx, with pageName=me carried along, instead
        // of straight to the me page.
        assertTrue(url(device), url(device).matches("\\Q" + SERVER + "/xwd/mobile/user/bczy_tx?uuid=\\E[0-9a-f]{32}&pageName=me"));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordStaysOnTheLoginScreen() {
        Device device = login();
        login(device, "", "147258");
        // Each empty field gets its own notice, and the screen stays on LoginActivity.
        assertEquals("请输入客户号", device.notice());
        login(device, "100001", "");
        assertEquals("请输入密码", device.notice());
        assertEquals(LoginActivity.class, device.current().getClass());
        login(device, "100001", "999999");
        // A wrong password shows the server's message in the message view and keeps the login
        // screen.
        assertTrue(device.screen().contains("message TextView \"客户号或密码错误\""));
        assertEquals(LoginActivity.class, device.current().getClass());
    }

    @Test
    public void theRememberBoxKeepsOrClearsTheNumber() {
        Device device = login();
        device.check("cb_jzzh");
        // The remember choice is saved on a login attempt even when the password is wrong. A new
        // launch then shows the number and a checked box.
        login(device, "100001", "999999");
        device = login();
        assertEquals("100001", ((EditText) device.current().findViewById(R.id.username_edit)).getText().toString());
        assertTrue(((CheckBox) device.current().findViewById(R.id.cb_jzzh)).isChecked());
        // Unchecking the box and trying again clears both the stored number and the box for the
        // next launch.
        device.check("cb_jzzh");
        login(device, "100001", "999999");
        device = login();
        assertEquals("", ((EditText) device.current().findViewById(R.id.username_edit)).getText().toString());
        assertFalse(((CheckBox) device.current().findViewById(R.id.cb_jzzh)).isChecked());
    }

    @Test
    public void buttonsOpenAccountOpeningTheGdzkOneOnlyWhenShownAndBackOpensThePortal() {
        Device device = login();
        // btn_gdzkmskh is hidden by default, and setting Config.isShowGdzk only matters for an
        // activity launched afterwards, so a fresh launch follows.
        assertEquals(View.GONE, device.current().findViewById(R.id.btn_gdzkmskh).getVisibility());
        device.tap("btn_mskh");
        assertEquals(KhlcActivity.class, device.current().getClass());

        Config.isShowGdzk = true;
        try {
            device = login();
            device.tap("btn_gdzkmskh");
            assertEquals(GdzkActivity.class, device.current().getClass());
        } finally {
            Config.isShowGdzk = false;
        }

        device = login();
        // Back from login opens the portal instead of just closing the screen.
        device.back();
        assertEquals(XwdWebViewActivity.class, device.current().getClass());
    }

    @Test
    public void aLongPressOpensTheEnvironmentSettingsWhichSetTheServer() throws Exception {
        // The start probe stores the address it found (keeping the port) when its wait ends.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            // Any running thread that has a TelnetThread frame is joined, so the address it stores
            // is in place before the settings screen reads it. The break stops scanning a thread's
            // stack after its first match.
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().startsWith("cn.com.selmelin.android.wskh.common.app.TelnetThread")) {
                    // The wait is capped at 10000 ms, and if the thread is still running the test
                    // goes on anyway.
                    e.getKey().join(10000);
                    break;
                }
            }
        }
        Device device = login();
        // A long press on the content view opens a context menu, and item 1 opens
        // ConfigPrefenceActivity.
        device.longPress("content");
        device.menu(1);
        assertEquals(ConfigPrefenceActivity.class, device.current().getClass());
        // The summaries show the current protocol, address and port, which match SERVER in
        // PortalTest.
        assertTrue(device.screen().contains("\"协议\"\n  summary TextView \"http\"\n  title TextView \"服务器地址\"\n"
                + "  summary TextView \"127.0.0.1\"\n  title TextView \"端口\"\n  summary TextView \"443\"\n"));

        device.tap("\"端口\"");
        device.type("edit", "8443");
        // Dialog button 1 confirms the typed port.
        device.dialog(1);
        device.tap("\"协议\"");
        device.tap("\"https\"");
        assertEquals("https://127.0.0.1:8443", EasyHttpEngine.getServer());
        assertEquals("8443", PreferenceManager.getDefaultSharedPreferences(device.current()).getString("port", ""));
        assertTrue(device.screen().contains("summary TextView \"https\""));
        assertEquals("8443", ((TextView) device.find("\"8443\"")).getText().toString());
    }
}
