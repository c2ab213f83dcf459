/*
 * Tests XwdWebViewActivity, the tabbed portal that loads server pages in a WebView. It covers tab
 * URLs carrying the session uuid, link handling, the update prompt, the Back key, and image upload
 * through the page bridge. It also holds the helpers the other portal tests import: SERVER,
 * portal(uuid) to launch with or without a session, and url to read the WebView's URL. url returns
 * the last URL loaded, and that includes the javascript: calls the app makes into the page.
 */
package cn.com.selmelin.android.wskh.module.xwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.xwd.ui.LoginActivity;
import cn.com.selmelin.android.wskh.module.xwd.ui.XwdWebViewActivity;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;

/** Job 3: the portal (XwdWebViewActivity). */
public class PortalTest extends AppTestBase {

    /**
     * Base address of the server the tests run against: plain http on port 443.
     */
    static final String SERVER = "http://127.0.0.1:443";

    static Device portal(String uuid) {
        // A null uuid launches the portal with no session, and its first home page then has no
        // query.
        return Device.launch(new Intent(RuntimeEnvironment.getApplication(), XwdWebViewActivity.class).putExtra("uuid", uuid));
    }

    static String url(Device device) {
        // The WebView is looked up anywhere under the decor view, so the helper does not depend on
        // the layout's ids.
        return Device.findWebView(device.current().getWindow().getDecorView()).getUrl();
    }

    @Test
    public void tabsLoadTheirPagesWithTheSessionAndLinksLeaveThePortal() {
        Device device = portal("abc");
        assertNull(device.dialog()); // installed version is the server's current one
        // The first home page loads without a query, and each tab after that appends uuid=abc.
        assertEquals(SERVER + "/xwd/mobile/welcome/sy", url(device));
        device.tap("dk_btn");
        assertEquals(SERVER + "/xwd/mobile/jk/xzcp?uuid=abc", url(device));
        device.tap("hk_btn");
        assertEquals(SERVER + "/xwd/mobile/hk/wdjk?uuid=abc", url(device));
        device.tap("sy_btn");
        assertEquals(SERVER + "/xwd/mobile/welcome/sy?uuid=abc", url(device));
        device.tap("me_btn");
        assertEquals(SERVER + "/xwd/mobile/user/me?uuid=abc", url(device));

        // tel: links leave the portal as an ACTION_DIAL intent carrying the same data string.
        device.link("tel:4000000000");
        assertEquals(Intent.ACTION_DIAL, device.lastExternal().getAction());
        assertEquals("tel:4000000000", device.lastExternal().getDataString());

        device.link(SERVER + "/xwd/mobile/user/timeout.jsp");
        assertEquals(LoginActivity.class, device.current().getClass());
        // The login screen receives checkedId set to me_btn, the tab that was showing, so it can
        // come back to it.
        assertEquals(R.id.me_btn, device.current().getIntent().getIntExtra("checkedId", 0));
    }

    @Test
    public void anOlderVersionIsOfferedTheUpdateLaterOnlyWhileStillAllowed() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Lowers the installed versionName through the Robolectric package manager shadow, so the
        // portal sees an older version than the server's.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "0.9.5";
        Device device = portal("abc");
        AlertDialog update = (AlertDialog) device.dialog();
        assertTrue(device.screen().contains("[1] 立即升级\n  [2] 以后再说\n"));
        // Button 2, 以后再说, dismisses the update dialog.
        device.dialog(2);
        assertTrue(!update.isShowing());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionName = "0.8.0";
        device = portal("abc");
        String screen = device.screen();
        // At 0.8.0 only the update button is offered, so postponing is no longer allowed for that
        // version.
        assertTrue(screen.contains("[1] 立即升级\n") && !screen.contains("以后再说"));
    }

    @Test
    public void backOnATopPageAsksOnceMoreOnlyWithinASecondAndElsewhereGoesToThePage() throws Exception {
        Device device = portal("abc");
        device.tap("hk_btn");
        device.back();
        // On hk, Back is handed to the page by loading ApexJs_callBackAction, and no exit notice
        // appears.
        assertEquals("javascript:ApexJs_callBackAction()", url(device));
        assertNull(device.notice());

        device.tap("me_btn");
        device.back();
        assertEquals("再按一次退出应用", device.notice());
        // Waiting more than a second means the next Back counts as a new first press.
        Thread.sleep(1100);
        device.back(); // outside the window: asks again instead of exiting
        assertEquals("再按一次退出应用", device.notice());
        assertEquals(XwdWebViewActivity.class, device.current().getClass());
    }

    @Test
    public void aPickedImageIsUploadedAndThePageToldTheOutcome() throws Exception {
        Device device = Device.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("checkedId", R.id.dk_btn));
        device.type("username_edit", "100002");
        device.type("password_edit", "258369");
        device.tap("btn_login");
        // Login with checkedId set to dk_btn returns to the loan tab, and the session uuid is
        // taken from that URL's query.
        String uuid = Uri.parse(url(device)).getQueryParameter("uuid");
        assertEquals(32, uuid.length());

        List<String> calls = upload(device, "/xwd/mobile/upload?uuid=" + uuid, "1");
        String call = calls.get(0);
        assertTrue(call, call.startsWith("javascript:onUploadSuccess("));
        // Strips the 27-character javascript:onUploadSuccess( prefix and the closing parenthesis.
        // The single argument is then parsed as a JSON array element, so its string quoting is
        // undone.
        String json = new JSONArray("[" + call.substring(27, call.length() - 1) + "]").getString(0);
        // The stored path is per customer and image type, xwd/<khh>/<yxlx>_<digits>.png, so
        // customer 100002 with yxlx 1 gives xwd/100002/1_….png.
        assertTrue(json, new JSONObject(json).getString("filepath").matches("xwd/100002/1_\\d+\\.png"));
        assertEquals("javascript:onUploadEnd()", calls.get(1));

        // An unknown session fails with the server's timeout text, and onUploadEnd still follows.
        calls = upload(device, "/xwd/mobile/upload?uuid=none", "2");
        assertEquals("javascript:onUploadFail(\"登录已超时,请重新登录\")", calls.get(0));
        assertEquals("javascript:onUploadEnd()", calls.get(1));
    }

    /** The page picks an image through the bridge; returns the page calls that follow, in order. */
    private static List<String> upload(Device device, String uploadUrl, String yxlx) throws Exception {
        // openFileSelector makes the app start a GET_CONTENT chooser for uploadUrl and yxlx.
        device.bridge("openFileSelector", uploadUrl, yxlx);
        Intent chooser = device.lastExternal();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Reading the queued scripts first empties it, so the returned list holds only the calls
        // caused by this upload.
        device.scripts(); // the page calls before this upload
        // The pick is delivered with the activity's FILECHOOSER_RESULTCODE and a file Uri pointing
        // at an image in the project's drawables.
        shadowOf(device.current()).callOnActivityResult(XwdWebViewActivity.FILECHOOSER_RESULTCODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/flow_1.png"))));
        // settle lets the upload finish before the page calls are collected.
        device.settle();
        return device.scripts();
    }
}
