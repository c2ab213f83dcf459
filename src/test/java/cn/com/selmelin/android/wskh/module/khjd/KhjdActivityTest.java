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
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;

import java.lang.reflect.Method;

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
        for (int i = 0; i < 40 && ((TextView) device.find("et_yzm")).length() == 0; i++) {
            device.waitFor(250); // the SMS code arrives
        }
        device.tap("next_btn");
        for (int i = 0; i < 60 && !(device.current() instanceof KhjdActivity); i++) {
            device.waitFor(500);
        }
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
        assertEquals("上海A股账户A100000002指定交易成功", ((TextView) device.find("message")).getText().toString());
        assertEquals(View.GONE, shown(khjd, R.id.gdzd));
        device.dialog(1);
        device.tap("\"刷新\"");
        assertEquals(View.GONE, shown(khjd, R.id.gdzd)); // the server now has it bound
        assertEquals(View.VISIBLE, shown(khjd, R.id.cgzd));

        device.tap("\"返回\"");
        assertEquals(KhlcActivity.class, device.current().getClass());
        assertTrue(khjd.isFinishing() || khjd.isDestroyed());
    }

    @Test
    public void buttonsAndAccountsFollowTheStateTheServerReports() throws Exception {
        Device device = Device.launch(new Intent(RuntimeEnvironment.getApplication(), KhjdActivity.class).putExtra("sj", "13800000009"));
        Activity khjd = device.current();
        Method setData = KhjdActivity.class.getDeclaredMethod("setData", JSONObject.class);
        setData.setAccessible(true);

        // New accounts (GDKH_* 0) show the GDKH_ numbers; a negative cgyhzdzt with both accounts offers 存管指定.
        setData.invoke(khjd, new JSONObject("{gtkhh:'1',zjzh:'101',cgyhzdzt:-1,zdsx_sh:'0',GDKH_SH:0,GDKH_SHSH:'A3',"
                + "GDDJ_SH:'A1',GDKH_SZ:0,GDKH_SZSZ:'03',GDKH_HJ:0,GDKH_HJSH:'F3',GDKH_SJ:0,GDKH_SJSZ:'053',GDDJ_SJ:''}"));
        assertEquals("A3 03 F3 053", text(khjd, R.id.et_shagzh) + " " + text(khjd, R.id.et_szagzh) + " "
                + text(khjd, R.id.et_shjjzh) + " " + text(khjd, R.id.et_szjjzh));
        assertEquals(View.VISIBLE, shown(khjd, R.id.cgzd));
        assertEquals(View.VISIBLE, shown(khjd, R.id.gdzd));

        // Registered accounts (GDKH_* not 0) show the GDDJ_ numbers; no fund account, no 存管指定; bound Shanghai.
        setData.invoke(khjd, new JSONObject("{gtkhh:'1',zjzh:'',cgyhzdzt:-1,zdsx_sh:'1',GDKH_SH:-1,GDDJ_SH:'A1',"
                + "GDKH_SZ:-1,GDDJ_SZ:'01',GDKH_HJ:-1,GDDJ_HJ:'',GDKH_SJ:-1,GDKH_SJSZ:'053',GDDJ_SJ:'051'}"));
        assertEquals("A1 01  051", text(khjd, R.id.et_shagzh) + " " + text(khjd, R.id.et_szagzh) + " "
                + text(khjd, R.id.et_shjjzh) + " " + text(khjd, R.id.et_szjjzh));
        assertEquals(View.GONE, shown(khjd, R.id.cgzd));
        assertEquals(View.GONE, shown(khjd, R.id.gdzd));

        // A designated bank (cgyhzdzt 1) or none reported hides 存管指定.
        setData.invoke(khjd, new JSONObject("{gtkhh:'1',zjzh:'101',cgyhzdzt:1}"));
        assertEquals(View.GONE, shown(khjd, R.id.cgzd));
        setData.invoke(khjd, new JSONObject("{gtkhh:'1',zjzh:'101'}"));
        assertEquals(View.GONE, shown(khjd, R.id.cgzd));
    }
}
