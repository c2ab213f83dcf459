/*
 * Stand-in for the broker's server (test source root): the /wskh/mobile/... paths. The version
 * check and update download, crash-log upload, and the online account opening kept per phone
 * number (sj): SMS code, steps, images, OCR, identity check, video witness, certificates, the final
 * commit, the application's progress and depository re-designation.
 *
 * The identity check (query/sfxxhc) is a plain stand-in: an ID number passes when its check digit
 * is right and the data file holds a customer with that number.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stub.server.CertAuthority.SignRecord;
import stub.server.State.Applicant;
import stub.server.State.StoredFile;

final class WskhHandlers {

    private static final String[] STEPS = {"yxcj", "jbzl", "spjz", "zsgl", "zqzh", "mmsz", "cgzd", "fxpc", "hfwj"};

    private final State st;
    private final SecureRandom random = new SecureRandom();

    WskhHandlers(State st) {
        this.st = st;
    }

    void register(Map<String, StubServer.Handler> routes) {
        String w = "/wskh/mobile";
        routes.put(w + "/checkAndroid", r -> Reply.json(checkAndroid(r)));
        routes.put(w + "/android", this::android);
        routes.put(w + "/log/upload", r -> Reply.json(logUpload(r)));
        routes.put(w + "/login/getSjyzm", r -> Reply.json(getSjyzm(r)));
        routes.put(w + "/main/loginBysj", r -> Reply.json(loginBysj(r)));
        routes.put(w + "/main/gotoStep", r -> Reply.json(Flow.stepInit(st, flow(r), r.p("stepname"), r.base)));
        routes.put(w + "/main/saveStepInfo", r -> Reply.json(Flow.saveStep(st, flow(r), r.p("stepname"), r.p("formjson"))));
        routes.put(w + "/main/saveCurrentStep", r -> Reply.json(saveCurrentStep(r)));
        routes.put(w + "/main/getStepInfo", r -> Reply.json(getStepInfo(flow(r), r.p("stepname"))));
        routes.put(w + "/main/upload", r -> Reply.json(Flow.upload(st, flow(r), r, r.p("htxy"))));
        routes.put(w + "/main/download", this::download);
        routes.put(w + "/main/checkOcrInfo", r -> Reply.json(Flow.checkOcr(st, flow(r), yxlx(r))));
        routes.put(w + "/main/getOcrInfo", r -> Reply.json(Flow.ocrInfo(st, flow(r))));
        routes.put(w + "/main/lastCommit", r -> Reply.json(lastCommit(flow(r), r.p("khzd"))));
        routes.put(w + "/main/recgzdByMobile", r -> Reply.json(recgzdByMobile(r)));
        routes.put(w + "/main/renewCgyhzd", r -> Reply.json(renewCgyhzd(r)));
        routes.put(w + "/main/renewShagzh", r -> Reply.json(renewShagzh(r)));
        routes.put(w + "/query/queryHtxy", r -> Reply.json(queryHtxy(r)));
        routes.put(w + "/query/queryCgxy", r -> Reply.json(queryHtxy(r)));
        routes.put(w + "/query/getDict", r -> Reply.json(getDict(r)));
        routes.put(w + "/query/sfxxhc", r -> Reply.json(sfxxhc(r)));
        routes.put(w + "/query/queryKhxx", r -> Reply.json(queryKhxx(r)));
        routes.put(w + "/cowork/getUUID", r -> Reply.json(Flow.coworkUuid(st, flow(r))));
        routes.put(w + "/cowork/getUserInfoByUUID", r -> Reply.json(Flow.userInfo(st, uuidParam(r))));
        routes.put(w + "/cert/certRequest", r -> Reply.json(Flow.certRequest(st, flow(r))));
        routes.put(w + "/cert/queryCert", r -> Reply.json(Flow.queryCert(st, flow(r))));
        routes.put(w + "/cert/downLoadCert", r -> Reply.json(Flow.downLoadCert(st, flowOrNull(r), r)));
        routes.put(w + "/cert/detachedSign", r -> Reply.json(Flow.detachedSign(st, flowOrNull(r), r)));
    }

    static String uuidParam(Req r) {
        return r.p("uuid").isEmpty() ? r.p("coworkuuid") : r.p("uuid");
    }

    private static int yxlx(Req r) {
        try {
            return Integer.parseInt(r.p("yxlx"));
        } catch (NumberFormatException e) {
            throw new StubServer.Note("影像类型不正确:" + r.p("yxlx"));
        }
    }

    /**
     * The phone number's flow, which must have passed the SMS check: by sj, or for a request
     * without sj by the session's actionid (which the app sends with every request).
     */
    private Applicant flow(Req r) {
        Applicant a = flowOrNull(r);
        if (a == null) {
            throw new StubServer.Note("请先完成手机验证");
        }
        return a;
    }

    private Applicant flowOrNull(Req r) {
        Applicant a = r.p("sj").isEmpty() ? st.byAction.get(r.p("actionid")) : st.bySj.get(r.p("sj"));
        return a != null && "sj".equals(a.kind) && a.verified ? a : null;
    }

    // ---- version, update, logs ----

    /** Compares the app's versionName with the data file's current and minimum versions. */
    private JsonObject checkAndroid(Req r) {
        String v = r.p("versionName");
        if (v.isEmpty()) {
            return Reply.fail("缺少版本号");
        }
        JsonObject app = st.data.section("app");
        String current = Reply.str(app, "currentVersion");
        String min = Reply.str(app, "minVersion");
        boolean hasNew = compare(v, current) < 0;
        boolean allowUse = compare(v, min) >= 0;
        return Reply.ok("hasNewVersion", hasNew, "allowUse", allowUse, "currentVersion", current,
                "minVersion", min, "note", hasNew ? Reply.str(app, "updateNote") : "已是最新版本");
    }

    static int compare(String a, String b) {
        String[] x = a.split("_")[0].split("\\.");
        String[] y = b.split("_")[0].split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] s, int i) {
        try {
            return i < s.length ? Integer.parseInt(s[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The update package: a placeholder archive naming the current version. */
    private Reply android(Req r) throws Exception {
        JsonObject app = st.data.section("app");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Placeholder update package, version " + Reply.str(app, "currentVersion") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Reply(200, "application/vnd.android.package-archive", out.toByteArray());
    }

    private JsonObject logUpload(Req r) {
        if (r.files.isEmpty()) {
            return Reply.fail("没有上传的日志文件");
        }
        JsonArray names = new JsonArray();
        for (Req.Part f : r.files) {
            names.add(f.filename);
        }
        return Reply.ok("count", r.files.size(), "files", names);
    }

    // ---- SMS code and login ----

    private JsonObject getSjyzm(Req r) {
        String sj = r.p("sj");
        if (!sj.matches("1\\d{10}")) {
            return Reply.fail("请输入正确的11位手机号码");
        }
        Applicant a = st.wskh(sj);
        a.yzm = String.format("%06d", random.nextInt(1000000));
        a.yzmTime = System.currentTimeMillis();
        // No SMS is sent here: the six-digit code is returned in the reply's yzm field, so a
        // client or test can read it and pass it to loginBysj, even though the note says the code
        // was sent to the phone.
        return Reply.ok("yzm", a.yzm, "note", "验证码已发送至" + sj);
    }

    private JsonObject loginBysj(Req r) {
        String sj = r.p("sj");
        String yzm = r.p("yzm");
        if (sj.isEmpty()) {
            return Reply.fail("请输入手机号码");
        }
        if (yzm.isEmpty()) {
            return Reply.fail("请输入验证码");
        }
        Applicant a = st.bySj.get(sj);
        if (a == null || a.yzm == null) {
            return Reply.fail("请先获取验证码");
        }
        long valid = Reply.num(st.data.config(), "codeValidSeconds", 300) * 1000L;
        if (System.currentTimeMillis() - a.yzmTime > valid) {
            a.yzm = null;
            return Reply.fail("验证码已过期,请重新获取");
        }
        if (!a.yzm.equals(yzm)) {
            return Reply.fail("验证码错误");
        }
        a.yzm = null;
        a.verified = true;
        a.actionid = UUID.randomUUID().toString();
        st.byAction.put(a.actionid, a);
        JsonObject r0 = Reply.ok("actionid", a.actionid, "configLoadResult",
                Reply.obj("CERTSKIP", st.data.certSkip(a.customer), "ZSZJCODE", st.data.zszjCode()));
        if (a.application != null) {
            JsonObject p = Flow.person(a);
            JsonObject zsgl = a.step("zsgl");
            r0.add("khbdinfo", Reply.obj("SJ", sj, "ZJLB", Reply.str(p, "ZJLB").isEmpty() ? "0" : Reply.str(p, "ZJLB"),
                    "ZJBH", p.get("ZJBH"), "KHXM", p.get("KHXM"), "SN", Reply.str(zsgl, "SN"), "DN", Reply.str(zsgl, "DN"),
                    "BDID", Reply.str(a.application, "bdid")));
        } else {
            r0.add(sj, Reply.obj("stepData", a.stepData.deepCopy(), "currentStep", a.currentStep));
        }
        return r0;
    }

    private JsonObject saveCurrentStep(Req r) {
        Applicant a = flow(r);
        String step = r.p("stepname");
        if (st.data.section("stepNames").get(step) == null) {
            return Reply.fail("未知的步骤:" + step);
        }
        a.currentStep = step;
        return Reply.ok("currentStep", step);
    }

    static JsonObject getStepInfo(Applicant a, String step) {
        JsonObject data = a.step(step);
        JsonObject r = Reply.ok("stepname", step);
        if (data != null) {
            r.add(step, data.deepCopy());
        }
        return r;
    }

    private Reply download(Req r) {
        StoredFile f = st.files.get(r.p("filepath"));
        if (f == null) {
            JsonObject o = Reply.fail("文件不存在:" + r.p("filepath"));
            return new Reply(404, "application/json; charset=UTF-8", Reply.GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
        String type = f.path.endsWith(".png") ? "image/png" : f.path.endsWith(".jpg") ? "image/jpeg"
                : f.path.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        return new Reply(200, type, f.bytes);
    }

    // ---- reference data and identity check ----

    /** An agreement by id, or the agreement of the bank yhdm (the depository agreement). */
    private JsonObject queryHtxy(Req r) {
        String id = r.p("id");
        if (id.isEmpty() && !r.p("yhdm").isEmpty()) {
            JsonObject bank = st.data.bank(r.p("yhdm"));
            if (bank == null) {
                return Reply.fail("未知的银行:" + r.p("yhdm"));
            }
            id = Reply.str(bank, "XYID");
        }
        return Flow.agreement(st, id);
    }

    private JsonObject getDict(Req r) {
        JsonArray records = Reply.arr(st.data.section("dicts"), r.p("fldm"));
        if (records.size() == 0) {
            return Reply.fail("字典不存在:" + r.p("fldm"));
        }
        return Reply.ok("fldm", r.p("fldm"), "records", records.deepCopy());
    }

    private JsonObject sfxxhc(Req r) {
        String zjbh = r.p("zjbh").toUpperCase();
        if (zjbh.isEmpty()) {
            return Reply.fail("证件号码不能为空");
        }
        if (("0".equals(r.p("zjlb")) || r.p("zjlb").isEmpty()) && !idChecksumOk(zjbh)) {
            return Reply.fail("身份证号码校验位不正确");
        }
        JsonObject c = st.data.customerByZjbh(zjbh);
        if (c == null) {
            return Reply.fail("身份信息核查未通过:公民身份信息库中无此证件号码");
        }
        return Reply.ok("KHXM", Reply.str(c, "KHXM"), "ZJBH", zjbh, "note", "身份信息核查通过");
    }

    static boolean idChecksumOk(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int s = 0;
        for (int i = 0; i < 17; i++) {
            s += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(s % 11) == id.charAt(17);
    }

    // ---- commit and application ----

    /** Checks every step was saved, then opens the application with the accounts the flow chose. */
    private JsonObject lastCommit(Applicant a, String khzd) {
        if (a.application != null) {
            return Reply.fail("开户申请已提交,请勿重复提交");
        }
        boolean certSkip = st.data.certSkip(a.customer);
        for (String step : STEPS) {
            boolean done = "yxcj".equals(step) ? Flow.missingImages(st, a).isEmpty() : a.step(step) != null;
            if ("zsgl".equals(step) && certSkip) {
                done = true;
            }
            if (!done) {
                return Reply.fail("请先完成「" + st.data.stepName(step) + "」步骤");
            }
        }
        long n = st.next();
        String gtkhh = Reply.str(a.customer, "khh").isEmpty() ? String.valueOf(200000 + n) : Reply.str(a.customer, "khh");
        JsonObject zqzh = a.step("zqzh");
        JsonObject acc = State.accounts(a.customer);
        JsonObject fresh = new JsonObject();
        if ("1".equals(Reply.str(zqzh, "SHAG"))) {
            fresh.addProperty("SH", String.format("A%09d", 300000000L + n));
        }
        if ("1".equals(Reply.str(zqzh, "SZAG")) && Reply.str(acc, "SZ").isEmpty()) {
            fresh.addProperty("SZ", String.format("0%09d", 300000000L + n));
        }
        if ("1".equals(Reply.str(zqzh, "SHJJ"))) {
            fresh.addProperty("HJ", String.format("F%09d", 300000000L + n));
        }
        if ("1".equals(Reply.str(zqzh, "SZJJ")) && Reply.str(acc, "SJ").isEmpty()) {
            fresh.addProperty("SJ", String.format("05%08d", 30000000L + n));
        }
        JsonObject bank = Reply.arr(a.step("cgzd"), "CGYHSTR").size() > 0
                ? Reply.arr(a.step("cgzd"), "CGYHSTR").get(0).getAsJsonObject() : new JsonObject();
        String yhmc = Reply.str(st.data.bank(Reply.str(bank, "YHDM")), "YHMC");
        boolean hasSh = fresh.has("SH") || !Reply.str(acc, "SH").isEmpty();
        a.application = Reply.obj("bdid", String.valueOf(9000 + n), "statename", "开户成功", "gtkhh", gtkhh,
                "zjzh", gtkhh + "01", "ymth", fresh.size() > 0 ? String.format("18%010d", n) : "",
                "cgyhzdzt", yhmc.isEmpty() ? -1 : 1, "cgyhzdztsm", yhmc.isEmpty() ? "未指定存管银行" : "已指定" + yhmc,
                "zdsx_sh", hasSh ? "0" : "", "cgyh", bank.deepCopy(), "newAccounts", fresh,
                "khzd", khzd.isEmpty() ? Reply.str(st.data.config(), "KHFS") : khzd);
        return Reply.ok("bdid", Reply.str(a.application, "bdid"), "note", "开户申请已提交");
    }

    /** The application's progress for the phone number, from what the flow submitted. */
    private JsonObject queryKhxx(Req r) {
        Applicant a = flow(r);
        JsonObject app = a.application;
        if (app == null) {
            return Reply.fail("该手机号码没有开户申请");
        }
        JsonObject p = Flow.person(a);
        JsonObject acc = State.accounts(a.customer);
        JsonObject fresh = Reply.child(app, "newAccounts");
        JsonObject res = Reply.ok("bdid", app.get("bdid"), "khxm", p.get("KHXM"), "zjbh", p.get("ZJBH"),
                "statename", app.get("statename"), "gtkhh", app.get("gtkhh"), "zjzh", app.get("zjzh"),
                "ymth", app.get("ymth"), "cgyhzdzt", Reply.num(app, "cgyhzdzt", -1), "cgyhzdztsm", app.get("cgyhzdztsm"),
                "cgyhJson", Reply.GSON.toJson(Reply.child(app, "cgyh") == null ? new JsonObject() : Reply.child(app, "cgyh")),
                "zdsx_sh", Reply.str(app, "zdsx_sh"));
        // GDKH_* 0: a new account opened with the application; else GDDJ_* holds the registered existing one.
        String[][] markets = {{"SH", "SHSH"}, {"SZ", "SZSZ"}, {"HJ", "HJSH"}, {"SJ", "SJSZ"}};
        for (String[] m : markets) {
            boolean isNew = fresh != null && fresh.has(m[0]);
            res.addProperty("GDKH_" + m[0], isNew ? 0 : -1);
            res.addProperty("GDKH_" + m[1], isNew ? Reply.str(fresh, m[0]) : "");
            res.addProperty("GDDJ_" + m[0], isNew ? "" : Reply.str(acc, m[0]));
        }
        return res;
    }

    private JsonObject recgzdByMobile(Req r) {
        Applicant a = flow(r);
        if (a.application == null) {
            return Reply.fail("该手机号码没有开户申请");
        }
        return Flow.banks(st);
    }

    /** Re-designates the depository bank: the chosen bank's form and its signed agreement. */
    private JsonObject renewCgyhzd(Req r) {
        Applicant a = flow(r);
        JsonObject app = a.application;
        if (app == null) {
            return Reply.fail("该手机号码没有开户申请");
        }
        if (!Reply.str(app, "gtkhh").equals(r.p("gtkhh")) || !Reply.str(app, "zjzh").equals(r.p("zjzh"))) {
            return Reply.fail("客户号或资金账号与开户申请不符");
        }
        JsonObject form = Reply.parseObject(r.p("formJson"));
        JsonArray banks = Reply.arr(form, "CGYHSTR");
        String note = Flow.checkBanks(st, banks);
        if (note != null) {
            return Reply.fail(note);
        }
        JsonObject chosen = banks.get(0).getAsJsonObject();
        JsonObject bank = st.data.bank(Reply.str(chosen, "YHDM"));
        if (!st.data.certSkip(a.customer)) {
            JsonArray xy = Reply.arr(form, "CGXYSTR");
            if (xy.size() == 0) {
                return Reply.fail("存管协议未签署");
            }
            for (JsonElement e : xy) {
                SignRecord s = st.ca.signatures.get(Reply.str(e.getAsJsonObject(), "QMLSH"));
                if (s == null || !s.owner.equals(a.owner())) {
                    return Reply.fail("存管协议未签署");
                }
            }
        }
        app.addProperty("cgyhzdzt", 1);
        app.addProperty("cgyhzdztsm", "已指定" + Reply.str(bank, "YHMC"));
        app.add("cgyh", chosen.deepCopy());
        return Reply.ok("note", Reply.str(bank, "YHMC") + "存管指定成功");
    }

    /** Designates the Shanghai A-share account (指定交易) of the customer number khh. */
    private JsonObject renewShagzh(Req r) {
        Applicant a = st.wskhByGtkhh(r.p("khh"));
        if (a == null || !a.verified) {
            return Reply.fail("客户号不存在:" + r.p("khh"));
        }
        JsonObject app = a.application;
        if (!"0".equals(Reply.str(app, "zdsx_sh"))) {
            return Reply.fail("没有需要指定交易的上海A股账户");
        }
        JsonObject fresh = Reply.child(app, "newAccounts");
        String sh = fresh != null && fresh.has("SH") ? Reply.str(fresh, "SH") : Reply.str(State.accounts(a.customer), "SH");
        if (!sh.equals(r.p("gdh"))) {
            return Reply.fail("上海A股账户" + r.p("gdh") + "与开户申请不符");
        }
        app.addProperty("zdsx_sh", "1");
        return Reply.ok("note", "上海A股账户" + sh + "指定交易成功");
    }
}
