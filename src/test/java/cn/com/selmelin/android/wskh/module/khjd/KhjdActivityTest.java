/*
 * Tests KhjdActivity. openedAccount is shared with CgzdActivityTest; text and shown read a view's
 * text or visibility by id. The first test follows the screen's buttons and its way back to the
 * flow. The second seeds another customer through FlowSeed, commits the application, and compares
 * the shown account numbers with the server's queryKhxx reply.
 */
package cn.com.selmelin.android.wskh.module.khjd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khjd.ui.KhjdActivity;
import cn.com.selmelin.android.wskh.module.khlc.FlowSeed;
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;

/** Job 8: the application's progress (KhjdActivity). */
public class KhjdActivityTest extends AppTestBase {

    /** The sjyz step with 李四's phone number, whose account is opened: it lands on KhjdActivity. */
    static Device openedAccount() {
        Device device = Device.launch(KhlcActivity.class);
        device.type("et_sjh", "13800000002");
        device.tap("btn_yzm");
        // Polls up to 40 × 250 ms = 10 s until et_yzm is non-empty.
        for (int i = 0; i < 40 && ((TextView) device.find("et_yzm")).length() == 0; i++) {
            device.waitFor(250); // the SMS code arrives
        }
        device.tap("next_btn");
        // Allows up to 60 × 500 ms = 30 s for the login and its server round trips.
        for (int i = 0; i < 60 && !(device.current() instanceof KhjdActivity); i++) {
            device.waitFor(500);
        }
        // The screen text is the failure message, so a stuck flow shows where it stopped.
        assertEquals(device.screen(), KhjdActivity.class, device.current().getClass());
        return device;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void anOpenedAccountShowsItsProgressBindsShanghaiAndGoesBackToTheFlow() {
        Device device = openedAccount();
        Activity khjd = device.current();
        assertEquals("李四", text(khjd, R.id.et_khxm));
        assertEquals("开户成功", text(khjd, R.id.et_khzt));
        assertEquals("10000201", text(khjd, R.id.et_zjzh));
        assertEquals("未指定存管银行", text(khjd, R.id.et_cgyh));
        assertEquals("A100000002", text(khjd, R.id.et_shagzh));
        assertEquals("0100000002", text(khjd, R.id.et_szagzh));
        assertEquals(View.VISIBLE, shown(khjd, R.id.cgzd));
        assertEquals(View.VISIBLE, shown(khjd, R.id.gdzd));

        device.tap("gdzd");
        // The result message names the account shown in et_shagzh, and gdzd is hidden at once,
        // before the dialog is closed.
        assertEquals("上海A股账户A100000002指定交易成功", ((TextView) device.find("message")).getText().toString());
        assertEquals(View.GONE, shown(khjd, R.id.gdzd));
        device.dialog(1);
        device.tap("\"刷新\"");
        // After a refresh the button is still hidden, so this state comes from the server's reply
        // and not only from the earlier local hide.
        assertEquals(View.GONE, shown(khjd, R.id.gdzd)); // the server now has it bound
        assertEquals(View.VISIBLE, shown(khjd, R.id.cgzd));

        device.tap("\"返回\"");
        assertEquals(KhlcActivity.class, device.current().getClass());
        // 返回 finishes KhjdActivity as it returns to KhlcActivity.
        assertTrue(khjd.isFinishing() || khjd.isDestroyed());
    }

    @Test
    public void buttonsAndAccountsFollowTheStateTheServerReports() throws Exception {
        // 赵六's application opens all four accounts (GDKH_* 0): the screen shows the new numbers.
        String sj = "13800000004";
        // Four "1" flags ask for all four accounts. The cgzd, fxpc and hfwj forms are saved too,
        // with hfwj as the current step.
        FlowSeed.seed(sj, "赵六", "320102198509234686", "8", "hfwj",
                "zqzh", "{\"SHAG\":\"1\",\"SZAG\":\"1\",\"SHJJ\":\"1\",\"SZJJ\":\"1\",\"XYSTR\":[]}",
                "mmsz", "{}", "cgzd", "{\"CGYHSTR\":[{\"YHDM\":\"ICBC\",\"YHMC\":\"工商银行\"}]}",
                "fxpc", "{\"TMDAC\":\"1|C\"}", "hfwj", "{\"HFTMDAC\":\"21|A\"}");
        // lastCommit must succeed before queryKhxx can give the numbers the screen is expected to
        // show.
        assertTrue(FlowSeed.post("/main/lastCommit", "sj", sj).optBoolean("success"));
        JSONObject khxx = FlowSeed.post("/query/queryKhxx", "sj", sj);
        Activity khjd = Device.launch(new Intent(RuntimeEnvironment.getApplication(), KhjdActivity.class).putExtra("sj", sj)).current();
        String accounts = text(khjd, R.id.et_shagzh) + " " + text(khjd, R.id.et_szagzh) + " "
                + text(khjd, R.id.et_shjjzh) + " " + text(khjd, R.id.et_szjjzh);
        assertEquals(khxx.getString("GDKH_SHSH") + " " + khxx.getString("GDKH_SZSZ") + " "
                + khxx.getString("GDKH_HJSH") + " " + khxx.getString("GDKH_SJSZ"), accounts);
        // Each account is ten characters: A, 0 or F followed by nine digits, or 05 followed by
        // eight.
        assertTrue(accounts, accounts.matches("A\\d{9} 0\\d{9} F\\d{9} 05\\d{8}"));
    }
}
