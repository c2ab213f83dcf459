/*
 * Base for Robolectric tests that need StubServer. The server is started once per class and
 * stopped after its last test. Before each test the AndroidSecurity singleton is cleared by
 * reflection, so the next getInstance builds a new one.
 */
package cn.com.selmelin.android.wskh;

import cn.com.selmelin.android.wskh.common.AndroidSecurity;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/**
 * Runs a test class against the server stand-in on port 443, where the app looks for it; the
 * server starts before each test's Application, with fresh state for each class. Each test's
 * Application has files of its own, so the certificate store is made anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start(443);
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void freshCertificateStore() throws Exception {
        Field instance = AndroidSecurity.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target; the null value drops the cached
        // instance.
        instance.set(null, null);
    }
}
