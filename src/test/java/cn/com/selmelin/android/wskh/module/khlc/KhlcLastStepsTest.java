/*
 * Covers mmsz, cgzd and fxpc. Each test seeds a number's earlier steps with FlowSeed.seed, resumes
 * at one step, and checks the notices shown and the forms saved, read back through stepInfo.
 * Passwords travel as comma-separated character codes, one code per typed character. The last test
 * stops StubServer to show that a step that cannot load leaves the user where they were, and it
 * restarts the server in a finally block so later tests still have it.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import static cn.com.selmelin.android.wskh.module.khlc.FlowSeed.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.om.Cgyh;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhMmszFragment;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import stub.host.Device;
import stub.server.StubServer;

/** Job 7, steps mmsz, cgzd and fxpc of KhlcActivity, reached by resuming a number at its saved step. */
public class KhlcLastStepsTest extends AppTestBase {
    static final String ZL = "13800000004"; // 赵六, CERTSKIP
    /**
     * A saved mmsz form. The first test expects its two lists to appear in the fields as 147258
     * and 258147.
     */
    static final String MMSZ = "{\"JYMM\":\"49,52,55,50,53,56\",\"ZJMM\":\"50,53,56,49,52,55\",\"SFTB\":\"0\"}";

    /** The SMS check of the CERTSKIP customer turned certificates off app-wide. */
    @After
    public void certificatesOn() {
        Config.IS_USE_CERT = true;
    }

    @Test
    public void mmszShowsTheSavedPasswordsDecodedAndSavesNewOnesEncoded() throws Exception {
        seed(ZL, "赵六", "320102198509234686", "8", "mmsz", "mmsz", MMSZ);
        Device d = resume(ZL, "WskhMmszFragment");
        assertEquals("147258", text(d, "et_jymm_qr"));
        assertEquals("258147", text(d, "et_zjmm_qr"));

        d.type("et_jymm", "135790");
        d.type("et_jymm_qr", "135790");
        // Ticking cb_mmtb hides zjmm_area and clears et_zjmm. The saved ZJMM then copies JYMM, and
        // SFTB is saved as "1".
        d.check("cb_mmtb");
        assertEquals(View.GONE, d.current().findViewById(R.id.zjmm_area).getVisibility());
        assertEquals("", ((TextView) d.current().findViewById(R.id.et_zjmm)).getText().toString());
        d.tap("next_btn");
        await(d, () -> shows(d, "WskhCgzdFragment"));
        JSONObject saved = stepInfo(ZL, "mmsz");
        // The typed 135790 is saved as 49,51,53,55,57,48, one character code per digit.
        assertEquals("49,51,53,55,57,48", saved.getString("JYMM"));
        assertEquals("49,51,53,55,57,48", saved.getString("ZJMM"));
        assertEquals("1", saved.getString("SFTB"));
    }

    @Test
    public void passwordsAreRequiredSixCharactersEqualToTheirConfirmationAndNotWeak() throws Exception {
        seed(ZL, "赵六", "320102198509234686", "8", "mmsz", "mmsz", MMSZ);
        Device d = resume(ZL, "WskhMmszFragment");
        // check toggles the box, so it is only clicked when already ticked. This keeps the second
        // password fields shown.
        if (((CompoundButton) d.find("cb_mmtb")).isChecked()) {
            d.check("cb_mmtb");
        }
        d.type("et_zjmm", "258147");
        d.type("et_zjmm_qr", "258147");
        // Each case gives the password, its confirmation and the expected notice: empty,
        // mismatched, too simple, and five characters long.
        String[][] cases = {{"", "", "请输入交易密码"}, {"147258", "147259", "交易密码不一致"},
                {"123456", "123456", "密码过于简单，请重新设置"}, {"14725", "14725", "密码必须为6位"}};
        for (String[] c : cases) {
            d.type("et_jymm", c[0]);
            d.type("et_jymm_qr", c[1]);
            d.tap("next_btn");
            assertEquals(c[2], d.notice());
        }
        d.type("et_jymm", "147258");
        d.type("et_jymm_qr", "147258");
        // A valid first password does not pass the step on its own, because the second password is
        // checked for being too simple as well.
        d.type("et_zjmm", "888888");
        d.type("et_zjmm_qr", "888888");
        d.tap("next_btn");
        assertEquals("密码过于简单，请重新设置", d.notice());
        // 300 ms later the screen is still on mmsz, so the refusal did not move on after a delay.
        d.waitFor(300);
        assertTrue(shows(d, "WskhMmszFragment"));
    }

    @Test
    public void mmszTakesAnInitialReplyWithoutWeakPasswords() throws Exception {
        // A reply that carries only success and no other data must not make dataInitialize throw.
        new WskhMmszFragment().dataInitialize(new JSONObject("{\"success\":true}"));
    }

    @Test
    public void cgzdSignsTheChosenBanksAgreementWithTheInstalledCertificate() throws Exception {
        String sj = "13800000001"; // 张三: resuming past zsgl installs a certificate first
        seed(sj, "张三", "110101199003071233", "4", "cgzd", "mmsz", MMSZ);
        Device d = resume(sj, "WskhCgzdFragment");
        tapBank(d, "ICBC");
        assertTrue(d.screen().contains("存管银行：工商银行"));
        d.tap("next_btn");
        // next is refused until the chosen bank's agreement has been opened, and opening and
        // closing it is enough.
        assertTrue(d.screen().contains("请阅读《工商银行三方存管协议》"));
        d.dialog(1);
        d.tap("\"《工商银行三方存管协议》\"");
        assertTrue(d.screen().contains("工商银行三方存管协议"));
        d.tap("\"关闭\"");
        d.tap("next_btn");
        await(d, () -> shows(d, "WskhFxpcFragment"));
        JSONObject xy = stepInfo(sj, "cgzd").getJSONArray("CGXYSTR").getJSONObject(0);
        assertEquals("201", xy.getString("HTXY"));
        // The agreement is saved with HTXY 201 and a QM signing serial, which shows it was signed
        // with the installed certificate.
        assertTrue(xy.getString("QMLSH").startsWith("QM"));
    }

    @Test
    public void bankRowsAfterTheSecondFoldAndANoticeIsConfirmedBeforeTheBanksForm() throws Exception {
        seed(ZL, "赵六", "320102198509234686", "8", "cgzd", "mmsz", MMSZ);
        Device d = resume(ZL, "WskhCgzdFragment");
        LinearLayout area = (LinearLayout) d.find("cgyh_area");
        // ABC sits inside a row that is child 0 of cgyh_area, and BCOM's row is child 1. Child 3
        // starts hidden until cgyh_more unfolds the list, and a second tap folds it again.
        assertSame(area.getChildAt(0), bank(d, "ABC").getParent().getParent());
        assertSame(area.getChildAt(1), bank(d, "BCOM").getParent());
        assertEquals(View.GONE, area.getChildAt(3).getVisibility());
        assertEquals("展开其他银行", text(d, "cgyh_more"));
        d.tap("cgyh_more");
        assertEquals(View.VISIBLE, area.getChildAt(4).getVisibility());
        assertEquals("收起其他银行", text(d, "cgyh_more"));
        d.tap("cgyh_more");
        assertEquals(View.GONE, area.getChildAt(4).getVisibility());

        d.tap("cgyh_more");
        tapBank(d, "CMB");
        assertTrue(d.screen().contains("招商银行需在银行端完成存管预指定后方可使用。"));
        d.dialog(1);
        // Choosing a bank from the unfolded part and confirming its notice folds the list again.
        assertEquals(View.GONE, area.getChildAt(3).getVisibility());
        d.tap("next_btn");
        assertEquals("请输入银行卡号", d.notice());
        ((Cgyh) ((LinearLayout) d.find("cgyh")).getChildAt(0).getTag()).etYhzh.setText("6225880112345678");
        d.tap("\"《招商银行三方存管协议》\"");
        d.tap("\"关闭\"");
        d.tap("next_btn");
        await(d, () -> shows(d, "WskhFxpcFragment"));
        assertEquals("6225880112345678", stepInfo(ZL, "cgzd").getJSONArray("CGYHSTR").getJSONObject(0).getString("YHZH"));
    }

    @Test
    public void fxpcScoresEachAnswerModeSavesTheBandAndShowsTheSavedAnswersWhenGoingBack() throws Exception {
        seed(ZL, "赵六", "320102198509234686", "8", "fxpc", "mmsz", MMSZ);
        Device d = resume(ZL, "WskhFxpcFragment");
        // The ID number gives 1985 as the birth year, so the expected age band depends on the
        // current year.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1985;
        assertTrue(checked(d, age < 30 ? "30岁以下" : age < 45 ? "30-44岁" : age < 55 ? "45-54岁" : "55岁及以上"));
        assertTrue(checked(d, "硕士及以上")); // education 8
        assertTrue(checked(d, "没有经验") && checked(d, "银行存款")); // default answers
        d.tap("tm_next_btn");
        assertEquals("请完成第5题", d.notice());
        assertTrue(shows(d, "WskhFxpcFragment"));

        // 3 + 4 + 0 + sum(1,2) + 2 + max(1,3) + min(2,4) + 3 = 20, the lower bound of 平衡型
        for (String answer : new String[] {"30-44岁", "银行存款", "债券", "股票", "10-50万元", "资产保值", "稳定增长",
                "10%以内", "30%以内", "3年以上"}) {
            d.tap("\"" + answer + "\"");
        }
        d.tap("tm_next_btn");
        await(d, () -> shows(d, "WskhHfwjFragment"));
        JSONObject saved = stepInfo(ZL, "fxpc");
        assertEquals(20, saved.getInt("SCORE"));
        assertEquals("平衡型", saved.getString("FXCSNLMC"));
        // TMDAC lists each question as number|answers, with multiple answers joined by commas.
        assertEquals("1|C;2|A;3|A;4|B,C;5|B;6|A,B;7|B,C;8|C", saved.getString("TMDAC"));

        // Resuming at hfwj and pressing Back reloads fxpc from the saved form, not from the
        // defaults.
        Device again = resume(ZL, "WskhHfwjFragment");
        again.tap("btn_wskh_back");
        await(again, () -> shows(again, "WskhFxpcFragment"));
        assertFalse(checked(again, "银行存款"));
        assertTrue(checked(again, "债券") && checked(again, "股票") && checked(again, "10%以内") && checked(again, "10-50万元"));
    }

    @Test
    public void aStepThatCannotLoadLeavesTheUserOnTheStepShown() throws Exception {
        seed(ZL, "赵六", "320102198509234686", "8", "cgzd", "mmsz", MMSZ);
        Device d = resume(ZL, "WskhCgzdFragment");
        KhlcActivity a = (KhlcActivity) d.current();
        a.goStep("sjyz"); // the first step is not in the lookup: nothing moves
        // With the server down, going back to mmsz fails with 保存异常 and cgzd stays on screen. A
        // forward jump to hfwj also fails, leaving a dialog to close.
        StubServer.stop();
        try {
            d.tap("btn_wskh_back"); // mmsz cannot load
            assertTrue(d.screen().contains("保存异常"));
            d.dialog(1);
            assertTrue(shows(d, "WskhCgzdFragment"));
            a.goStep("hfwj"); // a step further on cannot load either
            d.settle();
            d.dialog(1);
        } finally {
            // The server is restarted in finally, so later tests have it even if an assertion
            // above fails.
            StubServer.start(443);
        }
        // The number is logged in again before Back is tried a second time.
        login(ZL); // the server is back: Back goes to the step before the one shown
        d.tap("btn_wskh_back");
        await(d, () -> shows(d, "WskhMmszFragment"));
    }

    /** The button of the bank grid that carries the bank yhdm. */
    static View bank(Device d, String yhdm) {
        // This is a breadth-first search: pop takes from the head and add appends children at the
        // tail. It returns the first view whose Cgyh tag has this YHDM, and throws AssertionError
        // if no view matches.
        ArrayDeque<View> todo = new ArrayDeque<>(List.of(d.find("cgyh_area")));
        while (!todo.isEmpty()) {
            View v = todo.pop();
            if (v.getTag() instanceof Cgyh && yhdm.equals(((Cgyh) v.getTag()).YHDM)) {
                return v;
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                todo.add(((ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no bank " + yhdm);
    }

    static void tapBank(Device d, String yhdm) {
        bank(d, yhdm).performClick();
        // settle lets any dialog the click opens appear before the caller checks the screen.
        d.settle();
    }

    static String text(Device d, String id) {
        return ((TextView) d.find(id)).getText().toString();
    }

    static boolean checked(Device d, String answer) {
        // The quoted answer makes find look the view up by its text rather than by an id.
        return ((CompoundButton) d.find("\"" + answer + "\"")).isChecked();
    }
}
