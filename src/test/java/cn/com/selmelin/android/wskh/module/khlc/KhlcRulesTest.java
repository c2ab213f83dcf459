/*
 * Checks the first steps of KhlcActivity, sjyz, yxcj and jbzl, and what all steps share: the back
 * button, the Back key, help and the headset receiver. Every test launches a fresh activity with
 * Device.launch and uses FlowDriver to pass earlier steps. The registered receivers are counted on
 * the Robolectric application, so the tests see when the activity registers and unregisters its
 * HeadsetReceiver.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import cn.com.selmelin.android.view.AsyImageView;
import cn.com.selmelin.android.widget.dialog.CustomDialog;
import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.HeadsetReceiver;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhJbxxFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSjyzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhYxcjFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.host.Device;

/** Job 7, part 1: the rules the first steps rest on, and what every step shares. */
public class KhlcRulesTest extends AppTestBase {

    private static long headsetReceivers() {
        // Counts HeadsetReceiver registrations. It should be one while an activity lives, still
        // one after a restart, and zero once the screen closes.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof HeadsetReceiver).count();
    }

    @Test
    public void theCodeButtonNeedsAPhoneNumberAndCountsDownFromSixty() {
        Device d = Device.launch(KhlcActivity.class);
        Button code = (Button) d.find("btn_yzm");
        assertFalse(code.isEnabled());
        d.type("et_sjh", "13911110000");
        assertTrue(code.isEnabled());
        d.type("et_sjh", "");
        assertFalse(code.isEnabled());
        d.type("et_sjh", "13911110000");
        d.tap("btn_yzm");
        // Right after the tap the label counts down from 60, and 59 or 58 are accepted in case the
        // timer has already ticked.
        assertTrue(code.getText().toString().matches("获取验证码\\((60|59|58)\\)"));
        d.waitFor(2500);
        int left = Integer.parseInt(code.getText().toString().replaceAll("\\D", ""));
        // After 2500 ms, 50 to 58 seconds left is accepted, which allows for a slow run, and the
        // button stays disabled during the countdown.
        assertTrue(left + " s left", left <= 58 && left >= 50);
        assertFalse(code.isEnabled());
    }

    @Test
    public void aWrongOrEmptyCodeStaysOnTheStepWithItsNote() {
        Device d = Device.launch(KhlcActivity.class);
        d.type("et_sjh", "13922220000");
        d.tap("next_btn");
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        d.tap("btn_yzm");
        // The code typed is whichever of 000000 or 111111 differs from the one filled in, so it is
        // always wrong.
        d.type("et_yzm", FlowDriver.text(d, "et_yzm").equals("000000") ? "111111" : "000000");
        d.tap("next_btn");
        assertTrue(d.screen().contains("验证码错误"));
        assertTrue(FlowDriver.step(d) instanceof WskhSjyzFragment);
    }

    @Test
    public void yxcjStopsForAnUntickedBoxNotAMissingOptionalPhotoAndShowsTheAgreement() throws Exception {
        Device d = Device.launch(KhlcActivity.class);
        FlowDriver.sjyz(d, "13800000001");
        File image = FlowDriver.image(400, 300);
        assertFalse(d.find("next_btn").isEnabled());
        FlowDriver.photo(d, 1, image);
        FlowDriver.photo(d, 1, image);
        assertTrue(FlowDriver.until(d, () -> d.find("next_btn").isEnabled()));
        d.tap("next_btn"); // the optional portrait (BX 0) left out
        assertTrue(d.screen().contains("请阅读并同意《客户须知》"));
        d.dialog(1);
        assertTrue(FlowDriver.step(d) instanceof WskhYxcjFragment);

        d.tap("tv_khxz");
        assertTrue(d.dialog() instanceof CustomDialog);
        assertTrue(d.screen().contains("数字证书责任书"));
        WebView page = Device.findWebView(d.dialog().getWindow().getDecorView());
        // The agreement page is loaded as data into a WebView inside the dialog, so its content is
        // read from the last loadDataWithBaseURL call.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("妥善保管本人数字证书"));
    }

    @Test
    public void jbzlChecksTheValidityTheIdNumberAndTheIdentity() throws Exception {
        Device d = Device.launch(KhlcActivity.class);
        FlowDriver.sjyz(d, "13800000003");
        FlowDriver.yxcj(d, FlowDriver.image(400, 300));
        // Each picker is opened and closed by taking its first choice, so the required fields are
        // filled.
        for (String id : new String[] {"et_zy", "et_xl", "et_yyb"}) {
            d.tap(id);
            d.dialog(1);
        }
        // "2030" is not a full validity date and is refused. btn_cq then sets the validity
        // instead.
        d.type("et_zjyxq", "2030");
        d.tap("next_btn");
        assertTrue(d.screen().contains("证件有效期格式错误"));
        d.dialog(1);
        d.tap("btn_cq");
        // A field holding only a space counts as empty.
        d.type("et_yzbm", " ");
        d.tap("next_btn");
        assertEquals("请输入邮政编码", ShadowToast.getTextOfLatestToast());
        d.type("et_yzbm", "200030");
        // This number fails the format check, while the next one passes it and is only refused by
        // the identity check.
        d.type("et_zjbh", "310104196205123576");
        d.tap("next_btn");
        assertEquals("证件号码格式不正确", ShadowToast.getTextOfLatestToast());
        d.type("et_zjbh", "110105198001010016"); // right check digit, nobody's number
        d.tap("next_btn");
        d.dialog(1); // 修改: back to the form
        assertTrue(FlowDriver.step(d) instanceof WskhJbxxFragment);
        d.tap("next_btn");
        // The second button confirms the details. The identity check then fails and the user stays
        // on jbzl.
        d.dialog(2);
        assertTrue(FlowDriver.until(d, () -> d.dialog() != null));
        assertTrue(d.screen().contains("身份信息核查未通过"));
        assertTrue(FlowDriver.step(d) instanceof WskhJbxxFragment);
    }

    @Test
    public void aReturningNumberResumesAtItsSavedStepAndGoesBackToItsPhotos() throws Exception {
        Device d = Device.launch(KhlcActivity.class);
        FlowDriver.sjyz(d, "13800000004");
        FlowDriver.yxcj(d, FlowDriver.image(400, 300));
        KhlcActivity first = (KhlcActivity) d.current();
        d.back(); // Back key: confirm ending this application
        assertTrue(d.screen().contains("是否终止本次开户申请"));
        // Confirming ends the application and starts a new activity at sjyz with the number filled
        // in again.
        d.dialog(2);
        assertNotSame(first, d.current());
        assertTrue(FlowDriver.step(d) instanceof WskhSjyzFragment);
        assertEquals("13800000004", FlowDriver.text(d, "et_sjh"));

        d.tap("btn_yzm");
        d.tap("next_btn");
        assertTrue(FlowDriver.step(d) instanceof WskhJbxxFragment);
        assertEquals("赵六", FlowDriver.text(d, "et_khxm"));
        d.tap("btn_wskh_back");
        assertTrue(FlowDriver.step(d) instanceof WskhYxcjFragment);
        assertTrue(FlowDriver.until(d, () -> d.find("next_btn").isEnabled()));
        ViewGroup rows = (ViewGroup) d.find("yxlb");
        // The rows are considered reloaded only when every one has a picture file, and the first
        // row's button then offers a retake.
        assertTrue(FlowDriver.until(d, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (((AsyImageView) rows.getChildAt(i).findViewById(R.id.pic)).getPictureFile() == null) {
                    return false;
                }
            }
            return true;
        }));
        assertEquals("重新拍照", ((Button) rows.getChildAt(0).findViewById(R.id.pic_btn)).getText().toString());
    }

    @Test
    public void backButtonBackKeyHelpAndTheHeadsetReceiver() {
        Device d = Device.launch(KhlcActivity.class);
        KhlcActivity first = (KhlcActivity) d.current();
        assertEquals(1, headsetReceivers());
        // A plug broadcast with state 1 sets the static Config.isUseReceiver. It is reset in
        // finally so other tests do not inherit it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        d.settle();
        try {
            assertTrue(Config.isUseReceiver);
        } finally {
            Config.isUseReceiver = false;
        }

        d.tap("\"帮助\"");
        assertTrue(d.dialog() instanceof CustomDialog);
        d.back();

        FlowDriver.sjyz(d, "13933330000");
        d.back();
        d.dialog(1); // 取消
        assertTrue(FlowDriver.step(d) instanceof WskhYxcjFragment);
        // On yxcj the back button destroys the activity and starts a new one at sjyz, and the
        // receiver count stays at one.
        d.tap("btn_wskh_back"); // on yxcj: the flow starts again
        assertNotSame(first, d.current());
        assertTrue(first.isDestroyed());
        assertTrue(FlowDriver.step(d) instanceof WskhSjyzFragment);
        assertEquals(1, headsetReceivers());
        assertEquals(View.VISIBLE, d.find("btn_wskh_back").getVisibility());
        d.back(); // on sjyz: the screen closes
        assertEquals(null, d.current());
        // Closing the screen from sjyz leaves no activity and unregisters the receiver.
        assertEquals(0, headsetReceivers());
    }
}
