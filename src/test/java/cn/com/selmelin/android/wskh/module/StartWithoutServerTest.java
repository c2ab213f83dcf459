/*
 * Does not extend AppTestBase, so no server runs until a test starts one, and the server is
 * stopped after each test. Each test begins with the Config start flags set as a fresh process has
 * them. One test expects the retry dialog and that retrying goes on to the guide once the server
 * answers. The other reads the start probe's ping log, expecting a null address and no line
 * number.
 */
package cn.com.selmelin.android.wskh.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.com.selmelin.android.util.FileUtil;
import cn.com.selmelin.android.wskh.common.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;
import stub.server.StubServer;

/** Job 1 when no address answers: the retry dialog, a retry once the server is up, and the probe's log. */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {

    @BeforeClass
    public static void earlierProbesEnded() throws InterruptedException {
        // An earlier test's start probe, still in its wait, would set the start flags during this test.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                // Matched by prefix, so inner or anonymous classes of TelnetThread count too; join
                // waits at most 10 s per thread.
                if (frame.getClassName().startsWith("cn.com.selmelin.android.wskh.common.app.TelnetThread")) {
                    e.getKey().join(10000);
                    break;
                }
            }
        }
    }

    @Before
    public void freshProcess() {
        // The start flags as a new process has them; the Application's probe is still running.
        Config.DYNAMIC_DNS_IS_RUNFINISH = false;
        Config.DYNAMIC_DNS_IS_PING_FINISH = true;
        Config.DYNAMIC_DNS_IS_WAIT = true;
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void noAnsweringAddressOffersARetryThatGoesOnOnceTheServerAnswers() throws Exception {
        Device device = Device.launch(WelcomeActivity.class);
        assertTrue(device.screen().contains("网络不给力,请重试"));

        // Started only after the dialog shows, so the launch's own probe fails and only the retry
        // can reach the server.
        StubServer.start(443);
        device.tap("\"重试\"");
        assertEquals(GuideActivity.class, device.current().getClass());
    }

    @Test
    public void theStartProbesLogKeepsNoPhoneNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The number is set on the shadow TelephonyManager so the probe can read it; the assertion
        // below then shows it was kept out of the log.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("13800000001");
        // Same folder choice as the probe: external storage when an SD card exists, otherwise the
        // app's files dir, with the package name's dots turned into underscores.
        File folder = new File(FileUtil.existSDcard() ? Environment.getExternalStorageDirectory() : app.getFilesDir(),
                "log_ping" + app.getPackageName().replace(".", "_"));
        String log = "";
        // Polls up to 100 × 100 ms = 10 s until the first file in the folder contains 毫秒.
        for (int i = 0; i < 100 && !log.contains("毫秒"); i++) {
            Thread.sleep(100); // the probe waits 3.2 s, then writes its log, which no server takes
            File[] logs = folder.listFiles();
            log = logs == null || logs.length == 0 ? "" : new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        }
        assertTrue(log, log.contains("使用地址：null") && !log.contains("13800000001"));
    }
}
