/*
 * Exercises CgzdActivity two ways: from the progress screen reached through
 * KhjdActivityTest.openedAccount, and by direct launch with extras. NAME_ASCENDING makes the
 * refused-signature test run first and restart StubServer, then the bank-choosing test runs
 * against that server. Renaming a test changes this order. readAndConfirm is the shared path: open
 * the chosen bank's agreement, close it, confirm, and read the resulting text.
 */
package cn.com.selmelin.android.wskh.module.khjd;

import static cn.com.selmelin.android.wskh.module.khjd.KhjdActivityTest.openedAccount;
import static cn.com.selmelin.android.wskh.module.khjd.KhjdActivityTest.shown;
import static cn.com.selmelin.android.wskh.module.khjd.KhjdActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khjd.ui.CgzdActivity;
import cn.com.selmelin.android.wskh.module.khjd.ui.KhjdActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;
import stub.server.StubServer;

/**
 * Job 9: depository bank designation (CgzdActivity), signed with the customer's certificate. The
 * tests share one server (the first one restarts it): the job's test runs next, while 李四's bank
 * is not designated yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CgzdActivityTest extends AppTestBase {

    /** Reads the chosen bank's agreement, then confirms; the success dialog's text, or the note shown. */
    private static String readAndConfirm(Device device, String agreement) {
        device.tap("\"《" + agreement + "》\"");
        device.back(); // closes the agreement
        device.tap("cxzd_btn");
        // When the dialog has no tip_text view, the text comes from the view named message
        // instead.
        TextView tip = (TextView) device.dialog().findViewById(R.id.tip_text);
        return (tip != null ? tip : (TextView) device.find("message")).getText().toString();
    }

    @Test
    public void aChosenBankIsSignedAndSavedAndTheProgressShowsIt() {
        Device device = openedAccount();
        device.tap("cgzd");
        assertEquals(CgzdActivity.class, device.current().getClass());
        device.tap("\"银行\" 2"); // the grid's second bank, 建设银行
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_sfcgzdcg),
                readAndConfirm(device, "建设银行三方存管协议"));
        device.dialog(1);

        Activity khjd = device.current();
        assertEquals(KhjdActivity.class, khjd.getClass());
        // Back on KhjdActivity, the bank line and the hidden cgzd button show the saved choice.
        assertEquals("已指定建设银行", text(khjd, R.id.et_cgyh));
        assertEquals(View.GONE, shown(khjd, R.id.cgzd));
    }

    @Test
    public void aBankWhoseSignatureTheServerRefusesIsNotSubmitted() throws Exception {
        Device device = openedAccount();
        device.tap("cgzd");
        device.tap("\"银行\" 2");
        // Restarted after the bank is chosen but before confirming, so the failure comes from
        // signing, not from loading the screen.
        StubServer.start(443); // restarted, the server no longer knows the installed certificate
        String note = readAndConfirm(device, "建设银行三方存管协议");
        assertTrue(note, note.startsWith("未找到序列号为"));
        device.dialog(1);
        // A null dialog after dismissing the note shows that no later result dialog appeared.
        assertEquals(null, device.dialog()); // no save was sent after the failed signature
    }

    @Test
    public void anEarlierChoiceFromCgyhJsonIsRestoredAndSavedWithoutPickingAgain() {
        Device device = openedAccount();
        Activity khjd = device.current();
        // Copies the progress screen's extras and then overrides bdid, gtkhh, zjzh and cgyhJson;
        // the JSON's YHMC is the name the screen and the agreement link show.
        khjd.startActivity(new Intent(khjd, CgzdActivity.class).putExtras(khjd.getIntent())
                .putExtra("bdid", "9002").putExtra("gtkhh", "100002").putExtra("zjzh", "10000201")
                .putExtra("cgyhJson", "{\"YHDM\":\"ABC\",\"YHMC\":\"农业银行\"}"));
        device.settle();
        assertEquals("存管银行：农业银行", ((TextView) device.find("\"存管银行：农业银行\"")).getText().toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_sfcgzdcg),
                readAndConfirm(device, "农业银行三方存管协议"));
    }

    @Test
    public void withNoBankChosenConfirmingStopsWithTheTip() {
        // A first visit: extras without an earlier choice (cgyhJson).
        Device device = Device.launch(new Intent(RuntimeEnvironment.getApplication(), CgzdActivity.class)
                .putExtra("sj", "13800000002"));
        device.tap("cxzd_btn");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.txt_cgyh_tip),
                ((TextView) device.find("message")).getText().toString());
        device.dialog(1);
        assertEquals(CgzdActivity.class, device.current().getClass());
        assertEquals(null, device.dialog());
    }
}
