/*
 * Walks GdzkActivity, the shareholder-card account-opening flow, from login through the steps the
 * server names to the submitted application, and checks its Back and resume rules. GdzkControl,
 * held as stepManager, keeps the step names, titles and fragment classes and links tasks by parent
 * and next. The helpers read the current fragment from it. toCertificateStep takes a logged-in
 * flow from yhxx to zsgl, and until polls for step changes that arrive later. Config.isShowGdzk is
 * static, so it is restored in finally once its button has been tapped.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.xwd.ui.LoginActivity;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkProgressData;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkKhhyzFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkSpjzFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkSqjgFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkYhxxFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkYxcjFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkZqzhFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkZsglFragment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;
import stub.server.StubServer;

/** Job 10: shareholder-card account opening (GdzkActivity, GdzkControl and the step fragments). */
public class GdzkActivityTest extends AppTestBase {

    private static GdzkActivity gdzk(Device device) {
        return (GdzkActivity) device.current();
    }

    private static Object step(Device device) {
        // The current step is whichever fragment stepManager holds, and the tests compare it by
        // class.
        return gdzk(device).stepManager.currentFragment;
    }

    private static String text(Device device, String id) {
        return ((TextView) device.find(id)).getText().toString();
    }

    private static void login(Device device, String khh, String password) {
        device.type("gdzkusername_edit", khh);
        device.type("gdzkpassword_edit", password);
        device.tap("btn_gdzklogin");
    }

    /** yhxx, then both ID card sides picked from the gallery on yxcj, then the video witness. */
    private static void toCertificateStep(Device device) throws Exception {
        device.tap("next_btn");
        File card = File.createTempFile("card", ".png");
        // A blank 64x40 PNG in a temporary file is the image used for both card sides.
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "png", card);
        // next stays disabled on yxcj until both card sides have been read.
        assertFalse(device.find("next_btn").isEnabled());
        device.tap("pic_btn");
        // Dialog button 2 picks from the gallery, and device.photo then delivers the file.
        device.dialog(2);
        device.photo(card);
        // The second side is started from its 拍照 button and also routed to the gallery.
        device.tap("\"拍照\"");
        device.dialog(2);
        device.photo(card);
        assertTrue(device.find("next_btn").isEnabled()); // both sides read by the OCR
        device.check("cb_khxz");
        device.tap("next_btn"); // the optional portrait (BX 0) left out
        assertTrue(step(device) instanceof GdzkSpjzFragment);
        device.find("videostart_btn").performClick(); // hung up while queued: no result, start again
        // Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each round
        // until the status text mentions 队列.
        for (int i = 0; i < 500 && !((TextView) device.find("spjd")).getText().toString().contains("队列"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        device.tap("videostop_btn");
        // The two-second wait lets the hang-up reset the status text before it is checked.
        device.waitFor(2000);
        assertEquals("请点击发起视频", ((TextView) device.find("spjd")).getText().toString());
        // The second start completes the video witness and moves the flow to zsgl.
        device.tap("videostart_btn");
        assertTrue(step(device) instanceof GdzkZsglFragment);
    }

    private static void until(Device device, Class<?> stepClass) {
        // Waits up to 100 rounds of 200 ms, about twenty seconds, and then asserts, so a step that
        // never arrives fails here.
        for (int i = 0; i < 100 && !stepClass.isInstance(step(device)); i++) {
            device.waitFor(200);
        }
        assertTrue(stepClass.isInstance(step(device)));
    }

    @Test
    public void cleanCustomerGoesThroughTheServerNamedStepsAndSubmits() throws Exception {
        // The gdzk button shows only when this flag is set before launch. It is reset straight
        // after the tap so other tests see the default.
        Config.isShowGdzk = true;
        Device device;
        try {
            device = Device.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                    .putExtra("checkedId", 0));
            device.tap("btn_gdzkmskh");
        } finally {
            Config.isShowGdzk = false;
        }
        GdzkActivity first = gdzk(device);
        // The remember box is checked so that the number reappears in the new flow opened by fhsy.
        device.check("gdzkcb_jzzh");
        login(device, "100001", "147258");

        // the server's mobileKhStep/mobileKhStepName between khhyz and sqjg
        GdzkControl control = first.stepManager;
        // The steps between khhyz and sqjg come from the server. stepNames, fragmentNames and
        // fragmentsClass are parallel arrays, matched by index.
        assertArrayEquals(new String[] {"khhyz", "yhxx", "yxcj", "spjz", "zsgl", "zqzh", "sqjg"}, control.stepNames);
        assertArrayEquals(new String[] {"客户验证", "用户信息", "影像采集", "视频见证", "证书管理", "证券账户", "申请结果"},
                control.fragmentNames);
        assertArrayEquals(new Class<?>[] {GdzkKhhyzFragment.class, GdzkYhxxFragment.class, GdzkYxcjFragment.class,
                GdzkSpjzFragment.class, GdzkZsglFragment.class, GdzkZqzhFragment.class, GdzkSqjgFragment.class},
                GdzkControl.fragmentsClass);
        // Tasks are linked by next, so the task after zqzh is sqjg.
        assertEquals("sqjg", control.getCurrentTaskByEnName("zqzh").getNextTask().getStepEnName());
        assertEquals("用户信息", first.gdzkAppname.getText().toString());
        assertEquals("张三", text(device, "txtkhxm"));
        assertEquals("张三", first.gdzklcData.khxm); // the customer's details from getAllStepInfo

        toCertificateStep(device);
        // zsaz installs the certificate, and the flow then moves to zqzh on its own. The
        // certificate's DN carries the customer's name.
        device.tap("zsaz");
        until(device, GdzkZqzhFragment.class);
        assertTrue(first.gdzklcData.DN.contains("张三"));

        device.find("gdzkLastCommit").performClick(); // no account chosen: told so, nothing to confirm
        assertFalse(device.find("gdzkLastCommit").isEnabled()); // held for a second, off the main thread
        device.settle();
        // The warning only appears after settle, and dismissing it leaves no dialog behind.
        assertEquals("至少选择一个账户", text(device, "message"));
        device.dialog(1);
        assertNull(device.dialog());
        // After the one-second hold the commit button is enabled again.
        device.waitFor(1000);
        assertTrue(device.find("gdzkLastCommit").isEnabled());

        // Checking gdzkshag meets the at-least-one rule, so the confirm dialog appears, and its
        // button 2 submits.
        device.check("gdzkshag");
        device.tap("gdzkLastCommit");
        assertEquals("确定提交开户申请吗？", text(device, "tip_text"));
        device.dialog(2);
        until(device, GdzkSqjgFragment.class);
        assertEquals("zqzh", control.currentTask.getParentTask().getStepEnName()); // back from sqjg is zqzh
        // the application the server filed carries the agreements' signature, verified by detachedSign
        assertTrue(GdzkProgressData.getOpenRecords().getJSONArray("khbdInfo").getJSONObject(0).getString("QMLSH").startsWith("QM"));
        // The title follows the current step, so it now reads 申请结果.
        assertEquals("申请结果", first.gdzkAppname.getText().toString());

        device.tap("fhsy"); // a new flow, with the remembered customer number
        // fhsy finishes this activity and starts a new one instead of resetting it in place.
        assertNotSame(first, device.current());
        assertTrue(first.isFinishing());
        assertEquals("100001", text(device, "gdzkusername_edit"));
        device.back(); // Back on khhyz leaves
        assertTrue(device.current() instanceof LoginActivity);
    }

    @Test
    public void backRulesAndResumingAtTheSavedStepAfterARejectedCertificate() throws Exception {
        Device device = Device.launch(new Intent(RuntimeEnvironment.getApplication(), GdzkActivity.class));
        login(device, "100003", "111111");
        // A wrong password is reported in a dialog, and button 1 has to dismiss it before trying
        // again.
        assertEquals("客户号或密码错误", text(device, "message"));
        device.dialog(1);
        login(device, "100003", "369147");
        assertTrue(step(device) instanceof GdzkYhxxFragment);
        StubServer.start(443); // a restart loses the login: yxcj fails to load and yhxx stays the step
        device.tap("next_btn");
        // The save error puts a heading and the server's reason in brackets on separate lines.
        assertEquals("保存异常\n[请先使用客户号登录]", text(device, "message"));
        device.dialog(1);
        assertTrue(step(device) instanceof GdzkYhxxFragment);
        // Back from here needs a new login before the flow can go on.
        device.tap("btn_wskh_back");
        login(device, "100003", "369147");
        device.tap("next_btn");
        device.tap("btn_wskh_back"); // yxcj goes back one step
        assertTrue(step(device) instanceof GdzkYhxxFragment);
        GdzkActivity first = gdzk(device);
        device.tap("btn_wskh_back"); // yhxx restarts the flow
        assertNotSame(first, device.current());
        login(device, "100003", "369147");
        toCertificateStep(device);

        device.tap("zsaz"); // 王五's certificate requests are rejected
        // Waits while there is no dialog or only a progress dialog, for up to about twenty
        // seconds, until the error dialog appears.
        for (int i = 0; i < 100 && (device.dialog() == null || device.dialog() instanceof ProgressDialog); i++) {
            device.waitFor(200);
        }
        assertEquals("证书安装失败，证书申请审核不通过", text(device, "message"));
        device.dialog(1);
        gdzk(device).back(null); // no way back from zsgl
        assertTrue(step(device) instanceof GdzkZsglFragment);

        first = gdzk(device);
        device.back(); // Back asks, then restarts
        assertEquals("是否终止本次开户申请？", text(device, "tip_text"));
        // Button 1 cancels, leaving the step on zsgl. Button 2 below confirms and starts a new
        // activity.
        device.dialog(1);
        assertTrue(step(device) instanceof GdzkZsglFragment);
        device.back();
        device.dialog(2);
        assertNotSame(first, device.current());
        login(device, "100003", "369147"); // resumes at the first step not done, with saved data
        // The flow resumes at zsgl from the saved progress, with sptg showing that the video
        // witness already passed.
        assertTrue(step(device) instanceof GdzkZsglFragment);
        assertTrue(gdzk(device).gdzklcData.sptg);
        assertEquals("证书管理", gdzk(device).gdzkAppname.getText().toString());
    }
}
