/*
 * Talks HTTP directly to StubServer under BASE with the same form posts the app sends, so tests
 * can start a number partway through the flow. seed logs in, uploads both ID-card sides, and saves
 * fixed jbzl, spjz and zqzh forms plus any given steps, then sets the current step. resume then
 * opens KhlcActivity and waits for the named fragment. Every reply goes through check, which turns
 * success false into an AssertionError naming the reply.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;

/**
 * Puts a phone number's earlier steps on the server stand-in through its own HTTP paths, as the
 * app saves them, then lets the app resume that number through the sjyz step.
 */
public final class FlowSeed {
    /**
     * Plain http on port 443, the port AppTestBase starts StubServer on.
     */
    static final String BASE = "http://127.0.0.1:443/wskh/mobile";

    private FlowSeed() {
    }

    /** Posts a form (name, value, ...) and answers the JSON reply. */
    public static JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        // kv is read in pairs, so an odd count throws on the last name; for example
        // ("sj","1","yzm","2") gives sj=1&yzm=2.
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read as UTF-8 and parsed; a non-JSON body or an HTTP error surfaces
        // as an exception.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Logs the number in by its SMS code, as sjyz does. */
    static void login(String sj) throws Exception {
        // The reply's yzm is the code the server issued, so the login needs no SMS.
        String yzm = post("/login/getSjyzm", "sj", sj).getString("yzm");
        check(post("/main/loginBysj", "sj", sj, "yzm", yzm));
    }

    static void save(String sj, String step, String formJson) throws Exception {
        check(post("/main/saveStepInfo", "sj", sj, "stepname", step, "formjson", formJson));
    }

    /** Uploads an ID-card side (yxlx 275 front, 276 back) as yxcj does. */
    static void upload(String sj, int yxlx) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/main/upload?sj=" + sj + "&yxlx=" + yxlx).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream o = c.getOutputStream()) {
            o.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"id.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            // The path is relative to the working directory, so tests must run from the module
            // root.
            o.write(Files.readAllBytes(Paths.get("src/main/res/drawable/flow_1.png")));
            o.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        check(new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)));
    }

    /**
     * The steps before mmsz for a customer of the data file (name, ID number, education), then
     * the given steps' forms (name, json, ...), with current step at.
     */
    public static void seed(String sj, String khxm, String zjbh, String xl, String at, String... steps) throws Exception {
        login(sj);
        upload(sj, 275);
        upload(sj, 276);
        save(sj, "jbzl", new JSONObject().put("KHXM", khxm).put("ZJLB", "0").put("ZJBH", zjbh).put("XL", xl)
                .put("YYB", "1001").put("YYBMC", "北京第一营业部").toString());
        save(sj, "spjz", "{\"KHSP\":\"sp001\",\"JZR\":\"jz001\"}");
        // Only this number gets an empty zsgl form, the same shape WskhZsglFragment sends when
        // certificates are off.
        if ("13800000004".equals(sj)) {
            save(sj, "zsgl", "{\"DN\":\"\",\"SN\":\"\",\"CKH\":\"\",\"SQM\":\"\"}");
        }
        // This default asks for the two A-share accounts only; a zqzh entry in steps is saved
        // after it.
        save(sj, "zqzh", "{\"SHAG\":\"1\",\"SZAG\":\"1\",\"SHJJ\":\"0\",\"SZJJ\":\"0\",\"XYSTR\":[]}");
        for (int i = 0; i < steps.length; i += 2) {
            save(sj, steps[i], steps[i + 1]);
        }
        check(post("/main/saveCurrentStep", "sj", sj, "stepname", at));
    }

    /** Opens the flow and passes sjyz with the number, which resumes at its saved step. */
    static Device resume(String sj, String fragment) {
        Device d = Device.launch(new Intent(RuntimeEnvironment.getApplication(), KhlcActivity.class));
        d.type("et_sjh", sj);
        d.tap("btn_yzm");
        d.tap("next_btn");
        // await fails with the screen text when the fragment does not show within 20 s.
        await(d, () -> shows(d, fragment));
        return d;
    }

    static boolean shows(Device d, String fragment) {
        WskhBaseFragment f = ((KhlcActivity) d.current()).stepManager.currentFragment;
        // isVisible also needs the fragment added, not hidden and with its view shown, so a step
        // still being swapped in does not count.
        return f != null && f.getClass().getSimpleName().equals(fragment) && f.isVisible();
    }

    /** Lets the app run until the condition holds (20 s at most). */
    static void await(Device d, BooleanSupplier condition) {
        if (!FlowDriver.until(d, condition)) {
            throw new AssertionError("timed out; screen:\n" + d.screen());
        }
    }

    static JSONObject stepInfo(String sj, String step) throws Exception {
        // optJSONObject gives null when the reply lacks the step's key.
        return post("/main/getStepInfo", "sj", sj, "stepname", step).optJSONObject(step);
    }

    private static void check(JSONObject reply) {
        if (!reply.optBoolean("success")) {
            throw new AssertionError("server refused: " + reply);
        }
    }
}
