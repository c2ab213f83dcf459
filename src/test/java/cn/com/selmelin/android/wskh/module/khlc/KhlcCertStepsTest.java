/*
 * Drives KhlcActivity through spjz, zsgl and zqzh and checks both what the screens show and what
 * the server saved. Each test seeds a phone number through resumeAt, which logs the number in,
 * saves jbzl and any given step forms, marks the current step, launches the activity and passes
 * its SMS step. The test then taps through the device and waits with until, which polls until a
 * given step fragment is on screen with no dialog open. It reads server state back with
 * getStepInfo and queryCert posts. Config.IS_USE_CERT and Config.bdid are static and outlive a
 * test, so the @After turns certificates back on.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCertData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZssqData;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhMmszFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSjyzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSpjzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhZqzhFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhZsglFragment;

import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import stub.host.Device;

/** Job 7, steps spjz (video witness), zsgl (certificate) and zqzh (accounts and signed agreements). */
public class KhlcCertStepsTest extends AppTestBase {

    /**
     * A saved spjz form. Tests pass it to resumeAt as a step/form pair so they can start past the
     * video step, and resumeAt then also posts the certificate request the app would have made.
     */
    private static final String SPJZ = "{\"KHSP\":\"20240101120000001\",\"JZR\":\"00008001\"}";

    @Test
    public void aPassedWitnessSavesTheStepRequestsACertificateAndGoesOn() throws Exception {
        // No step/form pairs follow, so only jbzl is saved and no certificate request exists yet
        // when the video starts.
        Device d = resumeAt("13800000001", "spjz", "张三", "110101199003071233");
        d.tap("videostart_btn");
        // until returns only when zsgl is shown and no dialog is open. By then the witness was
        // saved and the certificate query and request had their replies.
        KhlcActivity a = until(d, WskhZsglFragment.class);
        JSONObject spjz = post("/main/getStepInfo", "sj", "13800000001", "stepname", "spjz").getJSONObject("spjz");
        assertEquals("00008001", spjz.getString("JZR"));
        // The KHSP the app keeps in khlcData must be the one the server saved, and it must have 17
        // digits, like the one in SPJZ.
        assertEquals(a.khlcData.khsp, spjz.getString("KHSP"));
        assertTrue(a.khlcData.khsp.matches("\\d{17}"));
        // A STATUS of 1 in certJson shows that the request the app made after the witness reached
        // the server.
        assertEquals(1, post("/cert/queryCert", "sj", "13800000001").getJSONObject("certJson").getInt("STATUS"));
    }

    @Test
    public void aQueryThatFindsNoCertificateRequestsOneAndGoesOn() throws Exception {
        // 孙七's earlier request is still under review: the query succeeds without certJson
        Device d = resumeAt("13800000005", "spjz", "孙七", "110105198808081237", "spjz", SPJZ);
        // Config.bdid is static, so it is captured before the tap. A new request then shows as a
        // changed value rather than merely a non-null one.
        String earlier = Config.bdid;
        d.tap("videostart_btn");
        until(d, WskhZsglFragment.class);
        // A different bdid proves that a fresh request was made after the query came back without
        // certJson.
        assertFalse(Config.bdid.equals(earlier));
    }

    @Test
    public void theCertificateIsDownloadedInstalledAndThenShownInstalledAtOnce() throws Exception {
        String sj = "13900000002";
        Device d = resumeAt(sj, "zsgl", "韩梅梅", "110101199001011237", "spjz", SPJZ);
        // Until a certificate is installed, next_btn is hidden, so zsaz is the only way forward.
        assertEquals(View.GONE, view(d, R.id.next_btn).getVisibility());
        d.tap("zsaz");
        KhlcActivity a = until(d, WskhZqzhFragment.class);
        // The certificate is looked up under the SN the flow kept, so it must be stored under that
        // same SN, and the next assertion ties that SN to the one saved for zsgl.
        X509Certificate cert = AndroidSecurity.getInstance(a).getCertificate(a.khlcData.SN);
        assertEquals("CN=韩梅梅", cert.getSubjectX500Principal().getName());
        assertTrue(cert.getIssuerX500Principal().getName().contains("Server Stand-in CA"));
        assertEquals(a.khlcData.SN, post("/main/getStepInfo", "sj", sj, "stepname", "zsgl").getJSONObject("zsgl").getString("SN"));

        // Setting the current step back to zsgl makes the next open resume there rather than at
        // zqzh, so the installed state can be checked.
        post("/main/saveCurrentStep", "sj", sj, "stepname", "zsgl");
        Device again = open(sj);
        until(again, WskhZsglFragment.class);
        // The certificate is already on the device, so the step shows it installed at once: zsaz
        // is hidden and next_btn is visible without another download.
        assertEquals("数字证书已安装", text(again, R.id.tv_zsgl));
        assertEquals(View.GONE, view(again, R.id.zsaz).getVisibility());
        assertEquals(View.VISIBLE, view(again, R.id.next_btn).getVisibility());
    }

    @Test
    public void theAccountsAreSavedWithTheAgreementsSignedAndOtherTextIsRefused() throws Exception {
        String sj = "13900000003";
        Device d = resumeAt(sj, "zqzh", "李雷", "110101198805051236", "spjz", SPJZ);
        KhlcActivity a = until(d, WskhZqzhFragment.class);
        // With no account ticked, next is refused with a dialog that the first button then closes.
        d.tap("next_btn");
        assertTrue(d.screen().contains("至少选择一个账户"));
        d.dialog(1);
        d.check("gdzkszag");
        // Each agreement is opened by its quoted title and closed with Back. Reading all three is
        // what leaves htxy ticked, as asserted after the loop.
        for (String title : new String[] {"证券交易委托代理协议", "证券投资风险揭示书", "电子签名约定书"}) {
            d.tap("\"" + title + "\"");
            assertTrue(d.screen().contains(title));
            d.back();
        }
        assertTrue(((android.widget.CheckBox) view(d, R.id.htxy)).isChecked());
        d.tap("next_btn");
        until(d, WskhMmszFragment.class);
        JSONObject zqzh = post("/main/getStepInfo", "sj", sj, "stepname", "zqzh").getJSONObject("zqzh");
        // SZAG "1" and SHAG "0" follow from ticking only gdzkszag. XYSTR holds one entry per
        // agreement, each carrying a signing serial that starts with QM.
        assertEquals("1", zqzh.getString("SZAG"));
        assertEquals("0", zqzh.getString("SHAG"));
        JSONArray xy = zqzh.getJSONArray("XYSTR");
        assertEquals(3, xy.length());
        assertTrue(xy.getJSONObject(0).getString("QMLSH").startsWith("QM"));

        AndroidSecurity security = AndroidSecurity.getInstance(a);
        // The text is signed once with different content, which detachedSign must refuse with the
        // mismatch note, and then with this same text, which it must accept.
        String text = "证券交易委托代理协议(ID=102,版本号=2.1);";
        String sign = WskhCertData.signMessage(security, a.khlcData.SN, "其他文本", new IHandler(a), a);
        JSONObject refused = WskhZssqData.detachedSign(a.khlcData.SN, a.khlcData.DN, text, sign);
        assertFalse(refused.optBoolean("success"));
        assertTrue(refused.optString("note").contains("签名与原文不符"));
        sign = WskhCertData.signMessage(security, a.khlcData.SN, text, new IHandler(a), a);
        assertTrue(WskhZssqData.detachedSign(a.khlcData.SN, a.khlcData.DN, text, sign).optBoolean("success"));
        // the signature carries the installed certificate
        assertEquals(new X509CertificateHolder(security.getCertificate(a.khlcData.SN).getEncoded()),
                new CMSSignedData(Base64.getDecoder().decode(sign)).getCertificates().getMatches(null).iterator().next());
    }

    @Test
    public void statusPollingGivesUpAfterItsRoundsWithTheNote() throws Exception {
        // This number's certificate application fails review, so tapping zsaz starts status
        // polling that ends in the failure alert.
        Device d = resumeAt("13800000003", "zsgl", "王五", "310104196205123575", "spjz", SPJZ);
        KhlcActivity a = (KhlcActivity) d.current();
        // The clock is read before the tap, so the elapsed time covers the whole of the polling.
        long start = System.currentTimeMillis();
        d.tap("zsaz");
        BooleanSupplier alert = () -> d.dialog() != null && d.screen().contains("证书安装失败，证书申请审核不通过");
        until(d, alert);
        // The alert must not come before 6000 ms, which shows the app keeps polling rather than
        // giving up on the first negative status.
        assertTrue(System.currentTimeMillis() - start >= 6000);
        assertTrue(a.stepManager.currentFragment instanceof WskhZsglFragment);
        assertEquals(View.VISIBLE, view(d, R.id.zsaz).getVisibility());
        // After the failure the user is still on zsgl with zsaz offered again, and no certificate
        // id is stored under the SN.
        assertNull(AndroidSecurity.getInstance(a).getCertId(a.khlcData.SN));
    }

    @Test
    public void noNetworkAnd2gStopTheVideoAFailedWitnessShowsItsReasonAndHangingUpEndsTheCall() throws Exception {
        String sj = "13900000006";
        Device d = resumeAt(sj, "spjz", "韩梅梅", "110101199001011237");
        KhlcActivity a = (KhlcActivity) d.current();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // A connected mobile network of subtype GPRS is treated as 2G, so the video does not start
        // and the 2G tip is shown.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, true, NetworkInfo.State.CONNECTED));
        d.tap("videostart_btn");
        assertTrue(d.screen().contains(a.getString(R.string.tip_2g_network)));
        d.dialog(1);
        // A null active network is the no-network case, which has its own tip.
        shadowOf(cm).setActiveNetworkInfo(null);
        d.tap("videostart_btn");
        assertTrue(d.screen().contains(a.getString(R.string.tip_not_network)));
        d.dialog(1);
        // After both refusals spjd still shows its start prompt.
        assertEquals("请点击发起视频", text(d, R.id.spjd));
        // WiFi with subtype 0 lets the video start in the cases that follow.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The server's details now name someone else, so the witness fails the customer.
        post("/main/saveStepInfo", "sj", sj, "stepname", "jbzl", "formjson",
                "{\"KHXM\":\"李雷\",\"ZJBH\":\"110101199001011237\"}");
        d.tap("videostart_btn");
        until(d, () -> d.dialog() != null);
        assertTrue(d.screen().contains("视频见证未通过[原因:客户姓名与身份信息不符]"));
        d.dialog(1);
        assertTrue(a.stepManager.currentFragment instanceof WskhSpjzFragment);
        assertFalse(a.khlcData.sptg);

        // Hung up while queued: no result comes, the start button is back.
        d.find("videostart_btn").performClick();
        for (int i = 0; i < 500 && !text(d, R.id.spjd).contains("队列"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The call is hung up while still queued. The 2000 ms wait then shows that no result
        // dialog arrives later and that the buttons return to their start state.
        d.tap("videostop_btn");
        d.waitFor(2000);
        assertNull(d.dialog());
        assertEquals("请点击发起视频", text(d, R.id.spjd));
        assertEquals(View.VISIBLE, view(d, R.id.videostart_btn).getVisibility());
        assertEquals(View.GONE, view(d, R.id.videostop_btn).getVisibility());
    }

    @Test
    public void withCertskipTheFlowSkipsTheCertificateStep() throws Exception {
        String sj = "13800000004";
        // Only jbzl is saved. The SMS step for this number turns certificates off, which is why
        // the @After is needed.
        Device d = resumeAt(sj, "spjz", "赵六", "320102198509234686");
        d.tap("videostart_btn");
        KhlcActivity a = until(d, WskhZqzhFragment.class);
        // stepManager.fragments[4] stays null, so the skipped step's fragment was never created.
        assertNull(a.stepManager.fragments[4]);
        // A status of -1 from queryCert shows that no certificate request was ever sent.
        assertEquals(-1, post("/cert/queryCert", "sj", sj).getInt("status"));
        // 赵六 holds a Shanghai fund account: it shows on the Shanghai row only
        assertEquals("已有基金账户:F100000004,勾选后系统会再新开一个股东账户", text(d, R.id.gdzkshjjsm));
        assertEquals("开通深圳基金账户", text(d, R.id.gdzkszjjsm));
        d.check("gdzkshag");
        d.tap("next_btn");
        until(d, WskhMmszFragment.class);
        JSONObject zqzh = post("/main/getStepInfo", "sj", sj, "stepname", "zqzh").getJSONObject("zqzh");
        // Without a certificate the agreement is saved with an empty QMLSH instead of a signing
        // serial.
        assertEquals("", zqzh.getJSONArray("XYSTR").getJSONObject(0).getString("QMLSH"));
    }

    /** The SMS check of a CERTSKIP customer turned certificates off for the whole app. */
    @After
    public void certificatesOn() {
        // IS_USE_CERT is static. Without this reset, later tests in the same JVM would run with
        // certificates off.
        Config.IS_USE_CERT = true;
    }

    // ---- helpers

    /**
     * Puts the phone number's earlier steps on the server as the app saves them (jbzl with the
     * name and ID number, then the given step/form pairs; a saved spjz is followed by the
     * certificate request the app makes), marks step as current, and opens the flow with it.
     */
    private static Device resumeAt(String sj, String step, String khxm, String zjbh, String... steps) throws Exception {
        // Login needs a code, so one is fetched with getSjyzm and passed straight back.
        post("/main/loginBysj", "sj", sj, "yzm", post("/login/getSjyzm", "sj", sj).getString("yzm"));
        post("/main/saveStepInfo", "sj", sj, "stepname", "jbzl", "formjson",
                new JSONObject().put("KHXM", khxm).put("ZJBH", zjbh).toString());
        // The varargs are read in pairs, step name then form JSON. An odd count would read past
        // the end of the array and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < steps.length; i += 2) {
            post("/main/saveStepInfo", "sj", sj, "stepname", steps[i], "formjson", steps[i + 1]);
            if ("spjz".equals(steps[i])) {
                // This repeats the request the app makes after a saved witness, so the steps after
                // spjz find a certificate request already pending.
                post("/cert/certRequest", "sj", sj);
            }
        }
        post("/main/saveCurrentStep", "sj", sj, "stepname", step);
        Device d = open(sj);
        // The wait ends once the SMS step has been left, which means the activity has moved on to
        // the saved current step.
        until(d, () -> !(((KhlcActivity) d.current()).stepManager.currentFragment instanceof WskhSjyzFragment));
        return d;
    }

    /** Starts the flow and passes its SMS check with the phone number. */
    private static Device open(String sj) {
        Device d = Device.launch(KhlcActivity.class);
        FlowDriver.sjyz(d, sj);
        return d;
    }

    private static KhlcActivity until(Device d, Class<?> step) {
        // The check also waits for dialogs opened on arrival at the step to close, so callers
        // start from a quiet screen.
        until(d, () -> step.isInstance(((KhlcActivity) d.current()).stepManager.currentFragment) && d.dialog() == null);
        return (KhlcActivity) d.current();
    }

    private static void until(Device d, BooleanSupplier done) {
        FlowSeed.await(d, done);
    }

    /** The view of the step on screen. */
    private static View view(Device d, int id) {
        // Lookups are scoped to the view of the fragment currently shown, not to the whole
        // activity. If that fragment has no view yet, getView returns null and the lookup throws.
        return ((KhlcActivity) d.current()).stepManager.currentFragment.getView().findViewById(id);
    }

    private static String text(Device d, int id) {
        return ((TextView) view(d, id)).getText().toString();
    }

    private static JSONObject post(String path, String... kv) throws Exception {
        return FlowSeed.post(path, kv);
    }
}
