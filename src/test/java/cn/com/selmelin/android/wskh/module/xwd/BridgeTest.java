package cn.com.selmelin.android.wskh.module.xwd;

import static cn.com.selmelin.android.wskh.module.xwd.PortalTest.SERVER;
import static cn.com.selmelin.android.wskh.module.xwd.PortalTest.portal;
import static cn.com.selmelin.android.wskh.module.xwd.PortalTest.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.RadioButton;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;

/** Job 4: what page script asks of the app through ApexJs.sendMessage. */
public class BridgeTest extends AppTestBase {

    /**
     * Returns the drawable resource that a RadioButton's top compound drawable was created from.
     * It reads this from the Robolectric shadow, and index 1 of getCompoundDrawables is the top
     * drawable.
     */
    private static int topIcon(Device device, int button) {
        RadioButton rb = (RadioButton) device.current().findViewById(button);
        return shadowOf(rb.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    /**
     * Sends numeric message codes to the page bridge through device.js and checks what reaches the
     * portal: tab icons, page URLs, notices, and the share and launch intents. It reuses portal,
     * SERVER and url from PortalTest, so the expected URLs follow that server address. Each code's
     * effect is fixed only by the assertion that follows it. For example, 0 and 1 set and clear
     * the marked icon on the me tab, and 2 and 3 do the same for hk.
     */
    @Test
    public void redPointsVersionAndQuitReachTheTabsAndThePage() throws Exception {
        Device device = portal("abc");
        // Code 0 swaps the me tab's top icon to its layer variant, and code 1 puts the plain one
        // back.
        device.js(0, "");
        assertEquals(R.drawable.btn_me_bg_layer, topIcon(device, R.id.me_btn));
        device.js(1, "");
        assertEquals(R.drawable.btn_me_bg, topIcon(device, R.id.me_btn));
        device.js(2, "");
        assertEquals(R.drawable.btn_hk_bg_layer, topIcon(device, R.id.hk_btn));
        device.js(3, "");
        assertEquals(R.drawable.btn_hk_bg, topIcon(device, R.id.hk_btn));

        device.js(10, "");
        // Code 10 answers by loading a javascript: URL that hands setVersionDate a JSON string
        // with the version name and system version. url reads it because it is the last URL
        // loaded.
        assertEquals("javascript:setVersionDate('{\"versionName\":\"1.0.0\",\"systemVersion\":35}')", url(device));
        device.js(8, "");
        // Code 8 only shows the exit prompt as a notice and does not finish the portal.
        assertEquals("再按一次退出应用", device.notice());
    }

    @Test
    public void loanCodesCheckTheLoanTabAndTurnTheHomePageIntoItsLoanPage() throws Exception {
        Device device = portal("abc");
        // The codes and query strings are paired by index. For example, code 9 gives
        // zjfl=1&tdlx=0.
        int[] codes = {5, 9, 11, 12};
        String[] query = {"zjfl=0&tdlx=0", "zjfl=1&tdlx=0", "zjfl=0&tdlx=1", "zjfl=1&tdlx=1"};
        for (int i = 0; i < codes.length; i++) {
            // Going back to the home tab before each code means every code starts from the same
            // page, and the uuid is always appended after the new query.
            device.tap("sy_btn");
            device.js(codes[i], "");
            assertEquals(SERVER + "/xwd/mobile/jk/jk?" + query[i] + "&uuid=abc", url(device));
            assertTrue(((RadioButton) device.current().findViewById(R.id.dk_btn)).isChecked());
        }
        device = portal(null); // the first home page has no query: the one "?" is kept
        device.js(5, "");
        assertEquals(SERVER + "/xwd/mobile/jk/jk?zjfl=0&tdlx=0", url(device));
    }

    @Test
    public void shareSendsTheBundledImageWithTheShareTextsAndMskhOpensAccountOpening() throws Exception {
        Device device = portal("abc");
        // Code 6 opens a chooser that wraps an ACTION_SEND intent for an image.
        device.js(6, "");
        Intent chooser = device.lastExternal();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM is a Uri whose path the test opens as a plain file.
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("android_ewm.png")) {
            // The shared file must match the bundled android_ewm.png asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(image.getPath()).toPath()));
        }

        // Code 4 starts the KhlcActivity account-opening flow.
        device.js(4, "");
        assertEquals(KhlcActivity.class, device.current().getClass());
    }
}
