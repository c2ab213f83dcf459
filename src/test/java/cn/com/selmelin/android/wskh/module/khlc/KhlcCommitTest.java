/*
 * Checks the hfwj step, the final commit and sqjg. Each test seeds a number's saved steps through
 * FlowSeed.seed and resumes at hfwj with FlowSeed.resume. Whether an application exists on the
 * server is read through queryKhxx and through the khbdinfo key in a login reply, which is used
 * here to show that a refused or incomplete commit created nothing.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import static cn.com.selmelin.android.wskh.module.khlc.FlowSeed.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.common.Config;
import stub.host.Device;

/** Job 7, step hfwj, the final commit (lastCommit) and sqjg. */
public class KhlcCommitTest extends AppTestBase {
    /**
     * A completed fxpc form, seeded so that hfwj has its risk test behind it.
     */
    static final String FXPC = "{\"TMDAC\":\"1|C;2|A;3|A;4|A;5|B;6|A;7|A;8|A\",\"WJID\":\"1\",\"FXCSNLMC\":\"保守型\","
            + "\"FXCSNL\":\"1\",\"TZMS\":\"适合低风险产品\",\"SCORE\":10}";

    /** The SMS check of the CERTSKIP customer turned certificates off app-wide. */
    @After
    public void certificatesOn() {
        Config.IS_USE_CERT = true;
    }

    @Test
    public void hfwjNeedsEveryAnswerAAndSubmitCommitsTheApplicationThenSqjgStartsANewFlow() throws Exception {
        String sj = "13800000004";
        seed(sj, "赵六", "320102198509234686", "8", "hfwj", "mmsz", KhlcLastStepsTest.MMSZ,
                "cgzd", "{\"CGYHSTR\":[{\"YHDM\":\"ICBC\",\"YHMC\":\"工商银行\"}],\"CGXYSTR\":[{\"HTXY\":\"201\",\"QMLSH\":\"\"}]}",
                "fxpc", FXPC);
        Device d = resume(sj, "WskhHfwjFragment");
        assertTrue(((CompoundButton) d.find("\"是\"")).isChecked());
        d.tap("\"否\"");
        View submit = d.find("submit_btn");
        // performClick rather than tap lets the button's state be checked before the UI settles.
        submit.performClick(); // the handler has returned; the screen has not yet moved on
        // The button is disabled straight after the click, so a second tap cannot submit twice.
        assertFalse(submit.isEnabled());
        d.settle();
        assertTrue(d.screen().contains("第1题的回答不符合开户要求，请确认后重新选择"));
        d.dialog(1);
        assertTrue(shows(d, "WskhHfwjFragment"));
        // The login reply has no khbdinfo, so the refused answer committed nothing.
        assertFalse(post("/main/loginBysj", "sj", sj, "yzm", post("/login/getSjyzm", "sj", sj).getString("yzm")).has("khbdinfo"));

        d.tap("\"是\"");
        // The button only comes back after a delay, so the second submit must wait until it is
        // enabled.
        await(d, submit::isEnabled); // a second after the first tap
        d.tap("submit_btn");
        await(d, () -> shows(d, "WskhSqjgFragment"));
        // All four saved hfwj answers are A, numbered 21 to 24.
        assertEquals("21|A;22|A;23|A;24|A", stepInfo(sj, "hfwj").getString("HFTMDAC"));
        assertEquals("开户成功", post("/query/queryKhxx", "sj", sj).getString("statename"));

        d.tap("fhsy");
        assertTrue(d.current() instanceof KhlcActivity);
        assertTrue(shows(d, "WskhSjyzFragment"));
    }

    @Test
    public void theCommitIsRefusedWhileAStepIsMissing() throws Exception {
        String sj = "13800000001"; // steps mmsz and cgzd were never saved
        seed(sj, "张三", "110101199003071233", "4", "hfwj", "fxpc", FXPC);
        Device d = resume(sj, "WskhHfwjFragment");
        d.tap("submit_btn");
        await(d, () -> d.dialog() != null);
        // The commit is refused with a note that names the first step never saved, and the server
        // still has no application.
        assertTrue(d.screen().contains("请先完成「密码设置」步骤"));
        d.dialog(1);
        assertTrue(shows(d, "WskhHfwjFragment"));
        assertEquals("该手机号码没有开户申请", post("/query/queryKhxx", "sj", sj).getString("note"));
    }
}
