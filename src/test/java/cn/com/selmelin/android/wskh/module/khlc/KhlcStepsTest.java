/*
 * Drives KhlcActivity through its first three steps, sjyz, yxcj and jbzl, and checks both the
 * screens and what each step stores. Each test starts a fresh activity on a launched Device. The
 * later tests reach their step through the FlowDriver helpers, so they rely on the behaviour the
 * earlier tests check step by step. Saved data is read back through WskhStepData.loadStepData by
 * step name and phone number, and each test uses a different number, so the data it reads belongs
 * to that test alone.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhJbxxFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSpjzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhYxcjFragment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stub.host.Device;

/** Job 7, part 1: the steps sjyz, yxcj and jbzl through KhlcActivity. */
public class KhlcStepsTest extends AppTestBase {

    @Test
    public void sjyzLogsInWithTheCodeTheServerSentAndOpensYxcj() {
        Device d = Device.launch(KhlcActivity.class);
        d.type("et_sjh", "13912345678");
        d.tap("btn_yzm");
        // The app fills the code field from the server's reply rather than the test typing it, so
        // only its six-digit shape can be checked.
        assertTrue(FlowDriver.text(d, "et_yzm").matches("\\d{6}"));
        d.tap("next_btn");
        // One tap on next has to both log in with the code and replace the step fragment with the
        // yxcj one.
        assertTrue(FlowDriver.step(d) instanceof WskhYxcjFragment);
        // The number typed on sjyz must be kept in the activity's khlcData, not only in the field.
        assertEquals("13912345678", ((KhlcActivity) d.current()).khlcData.sjh);
        assertEquals(3, ((ViewGroup) d.find("yxlb")).getChildCount()); // one row per yxArr entry
        assertTrue(FlowDriver.shows(d, "\"身份证正面\"") && FlowDriver.shows(d, "\"身份证反面\""));
    }

    @Test
    public void yxcjUploadsCompressedPhotosByCameraAndGalleryAndTheOcrOfBothSidesEnablesNext() throws Exception {
        Device d = Device.launch(KhlcActivity.class);
        FlowDriver.sjyz(d, "13800000001");
        File image = FlowDriver.image(1200, 900);
        FlowDriver.photo(d, 1, image); // front, camera
        // One side alone is not enough, and next stays disabled until the back side is in too.
        assertFalse(d.find("next_btn").isEnabled());
        FlowDriver.photo(d, 2, image); // back, gallery
        // The OCR of the second side ends later than the tap, so the check polls with
        // FlowDriver.until instead of asserting at once.
        assertTrue(FlowDriver.until(d, () -> d.find("next_btn").isEnabled()));
        FlowDriver.photo(d, 1, image);
        // The cb_khxz box is checked before next so that the step can move on to jbzl.
        d.check("cb_khxz");
        d.tap("next_btn");
        assertTrue(FlowDriver.step(d) instanceof WskhJbxxFragment);

        // The uploaded images are read back from the stored yxcj step data for this number, under
        // YXSTR.
        JSONArray yx = WskhStepData.loadStepData("yxcj", "13800000001").getJSONObject("yxcj").getJSONArray("YXSTR");
        assertEquals(3, yx.length());
    }

    @Test
    public void jbzlIsPrefilledByTheOcrAndSavesTheCheckedFormIntoTheFlow() throws Exception {
        Device d = Device.launch(KhlcActivity.class);
        FlowDriver.sjyz(d, "13800000003");
        FlowDriver.yxcj(d, FlowDriver.image(400, 300));
        // Name, ID number and address are already filled from the OCR of the card photos before
        // anything is typed.
        assertEquals("王五", FlowDriver.text(d, "et_khxm"));
        assertEquals("310104196205123575", FlowDriver.text(d, "et_zjbh"));
        assertEquals("上海市徐汇区漕溪北路88号", FlowDriver.text(d, "et_txdz"));
        d.type("et_zjyxq", "20300101");
        // btn_cq replaces a typed expiry date with 长期, and that text is what gets saved as ZJYXQ.
        d.tap("btn_cq");
        assertEquals("长期", FlowDriver.text(d, "et_zjyxq"));
        // FlowDriver.jbzl fills the remaining fields and submits, which should open spjz.
        FlowDriver.jbzl(d);
        assertTrue(FlowDriver.step(d) instanceof WskhSpjzFragment);

        JSONObject saved = WskhStepData.loadStepData("jbzl", "13800000003").getJSONObject("jbzl");
        assertEquals("长期", saved.getString("ZJYXQ"));
        assertEquals("1001", saved.getString("YYB"));
        assertEquals("北京第一营业部", saved.getString("YYBMC"));
        assertEquals(1, saved.getInt("QDBM"));
        assertEquals("1", saved.getString("ZY"));
        assertEquals("19620512", saved.getString("CSRQ")); // from the OCR, not the form
        // Saving also copies the values into khlcData on the activity, so they are held in memory
        // as well as in stored step data.
        KhlcActivity a = (KhlcActivity) d.current();
        assertEquals("长期", a.khlcData.zjyxq);
        assertEquals("北京第一营业部", a.khlcData.yybmc);
    }
}
