/*
 * Drives the welcome screen through a Device. On first launch it goes to GuideActivity, and
 * getting past the guide stores isGuide in the "temp" preferences, so a relaunch goes straight to
 * XwdWebViewActivity. The crash test checks that an uncaught exception on another thread writes
 * one log file in CrashLogHandler's folder, and that the Application's onCreate empties that
 * folder.
 */
package cn.com.selmelin.android.wskh.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import cn.com.selmelin.android.app.util.CrashLogHandler;
import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.common.app.WskhApplication;
import cn.com.selmelin.android.wskh.module.xwd.ui.XwdWebViewActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;

/** Job 1 (start) and job 2 (guide). */
public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheGuideWhoseLastPageOpensThePortal() {
        Device device = Device.launch(WelcomeActivity.class);
        assertEquals(GuideActivity.class, device.current().getClass());
        device.fling("left");
        device.fling("left");
        // Two left flings reach the last page, the only one where btn_ty is visible (see the next
        // test).
        device.tap("btn_ty");
        assertEquals(XwdWebViewActivity.class, device.current().getClass());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("temp", Context.MODE_PRIVATE).getBoolean("isGuide", false));

        // Calling onCreate again reruns the Application's start work without a new process; the
        // isGuide preference set above survives, so the guide is skipped.
        RuntimeEnvironment.getApplication().onCreate(); // the next start of the app
        Device again = Device.launch(WelcomeActivity.class);
        assertEquals(XwdWebViewActivity.class, again.current().getClass());
    }

    @Test
    public void guidePagesFollowTheFlingAndTheButtonShowsOnlyOnTheLastPage() {
        Device device = Device.launch(WelcomeActivity.class);
        GuideActivity guide = (GuideActivity) device.current();
        // A right fling on the first page has nowhere to go, so the checked indicator stays at
        // index 0.
        device.fling("right");
        assertEquals(0, guide.rgView.indexOfChild(guide.findViewById(guide.rgView.getCheckedRadioButtonId())));
        assertEquals(View.INVISIBLE, guide.btn.getVisibility());
        device.fling("left");
        assertEquals(1, guide.rgView.indexOfChild(guide.findViewById(guide.rgView.getCheckedRadioButtonId())));
        assertEquals(View.INVISIBLE, guide.btn.getVisibility());
        // Two more left flings from page 1 still end on page 2, the last page, so extra flings
        // past the end change nothing.
        device.fling("left");
        device.fling("left");
        assertEquals(2, guide.rgView.indexOfChild(guide.findViewById(guide.rgView.getCheckedRadioButtonId())));
        assertEquals(View.VISIBLE, guide.btn.getVisibility());
    }

    @Test
    public void aCrashIsLoggedWithTheAppInfoAndUploadedOnTheNextStart() throws Exception {
        File folder = CrashLogHandler.getInstance().getLogFolder();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();
        File[] logs = folder.listFiles();
        // The count must be exactly one, so the folder has to start empty for this test.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("appInfo: 示例应用_1.0.0"));
        assertTrue(log.contains("IllegalStateException: boom"));

        ((WskhApplication) RuntimeEnvironment.getApplication()).onCreate();
        // The upload runs off the test thread; this polls up to 100 × 50 ms = 5 s for the folder
        // to empty.
        for (int i = 0; i < 100 && folder.listFiles().length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, folder.listFiles().length);
    }
}
