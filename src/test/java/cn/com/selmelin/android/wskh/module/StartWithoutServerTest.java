package cn.com.selmelin.android.wskh.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.selmelin.android.wskh.common.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.host.Device;
import stub.server.StubServer;

/** Job 1 when no address answers: the retry dialog, and a retry once the server is up. */
@RunWith(RobolectricTestRunner.class)
public class StartWithoutServerTest {

    @BeforeClass
    public static void earlierProbesEnded() throws InterruptedException {
        // An earlier test's start probe, still in its wait, would set the start flags during this test.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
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

        StubServer.start(443);
        device.tap("\"重试\"");
        assertEquals(GuideActivity.class, device.current().getClass());
    }
}
