/*
 * Stand-in for the broker's server (test source root): what the phone-number flow (/wskh) and the
 * customer-number flow (/eckh) share: each step's initial data, saving a step's form, image
 * uploads, the OCR stand-in, the video-witness uuid and the certificate paths.
 *
 * The OCR is a plain stand-in: what a real OCR would read from the ID-card photos is the data
 * file's customer for that phone number (or customer number), and only once the side in question
 * was uploaded as an image (PNG or JPEG bytes, or anything javax.imageio decodes).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import stub.server.CertAuthority.CertReq;
import stub.server.State.Applicant;
import stub.server.State.StoredFile;

/**
 * Holds static helpers that both flows call with the shared State and one Applicant, reading and
 * writing its stepData, uploads and htxy. saveStep checks a form by step name and stores it under
 * that name, and it refuses every change once a.application is set. stepInit builds the data a
 * step opens with from the data file and person(), where non-empty jbzl form values override the
 * file's customer. upload keeps the bytes in st.files under kind/id/yxlx_n plus an extension, then
 * rebuilds the whole yxcj step from the uploads map, which is what missingImages and the eckh
 * commit read. The certificate paths go in order: certRequest needs the spjz step or an
 * application; queryCert reviews the current request; downLoadCert issues only for a request that
 * is no longer at status 0 or 2; and detachedSign records a verified signature. The id of that
 * record is what checkSigned later looks up as an agreement's QMLSH, and it compares the signed
 * value with that agreement's title.
 */
final class Flow {

    static final int FRONT = 275;
    static final int BACK = 276;
    private static final String[] PERSON_KEYS = {"KHXM", "ZJLB", "ZJBH", "XB", "CSRQ", "MZDM", "ZJDZ", "ZJFZJG",
            "ZJYXQ", "YZBM", "DZ", "ZY", "XL", "YYB", "YYBMC", "TXDZ"};

    private Flow() {
    }

    /** The applicant's details: the data file's customer, overridden by what the jbzl step submitted. */
    static JsonObject person(Applicant a) {
        JsonObject p = new JsonObject();
        JsonObject jbzl = a.step("jbzl");
        for (String k : PERSON_KEYS) {
            String v = Reply.str(jbzl, k);
            p.addProperty(k, v.isEmpty() ? Reply.str(a.customer, k) : v);
        }
        p.addProperty("SJ", "sj".equals(a.kind) ? a.id : Reply.str(a.customer, "SJ"));
        p.addProperty("KHH", "khh".equals(a.kind) ? a.id : Reply.str(a.customer, "khh"));
        return p;
    }

    static JsonArray imageTypes(State st, Applicant a) {
        return Reply.arr(st.data.section("images"), "sj".equals(a.kind) ? "wskh" : "eckh");
    }

    static JsonObject imageType(State st, Applicant a, int yxlx) {
        for (JsonElement e : imageTypes(st, a)) {
            if (Reply.num(e.getAsJsonObject(), "YXLX", -1) == yxlx) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static boolean isImage(byte[] b) {
        if (b == null || b.length < 8) {
            return false;
        }
        boolean magic = (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G'
                || (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
        if (magic) {
            return true;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(b)) != null;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }

    static String extension(byte[] b) {
        return (b[0] & 0xFF) == 0x89 ? ".png" : (b[0] & 0xFF) == 0xFF ? ".jpg" : b[0] == 'G' ? ".gif" : ".img";
    }

    /** Keeps an uploaded image of the flow under a fresh path and records it in the yxcj step. */
    static JsonObject upload(State st, Applicant a, Req r, String htxy) {
        Req.Part f = r.file();
        if (f == null) {
            return Reply.fail("没有上传的影像文件");
        }
        int yxlx;
        try {
            yxlx = Integer.parseInt(r.p("yxlx"));
        } catch (NumberFormatException e) {
            return Reply.fail("影像类型不正确:" + r.p("yxlx"));
        }
        JsonObject type = imageType(st, a, yxlx);
        if (type == null) {
            return Reply.fail("未知的影像类型:" + yxlx);
        }
        if (!isImage(f.bytes)) {
            return Reply.fail(Reply.str(type, "YXLXMC") + "不是有效的图片,请重新拍摄");
        }
        String path = a.kind + "/" + a.id + "/" + yxlx + "_" + st.next() + extension(f.bytes);
        st.files.put(path, new StoredFile(path, f.bytes));
        a.uploads.put(yxlx, path);
        if (!htxy.isEmpty()) {
            a.htxy = htxy;
        }
        JsonArray yxstr = new JsonArray();
        for (Integer t : a.uploads.keySet()) {
            JsonObject tt = imageType(st, a, t);
            yxstr.add(Reply.obj("YXLX", t, "YXLXMC", Reply.str(tt, "YXLXMC"), "FILEPATH", a.uploads.get(t)));
        }
        JsonArray xystr = new JsonArray();
        if (!a.htxy.isEmpty()) {
            xystr.add(Reply.obj("HTXY", a.htxy));
        }
        a.stepData.add("yxcj", Reply.obj("YXSTR", yxstr, "XYSTR", xystr));
        return Reply.ok("filepath", path, "yxlx", yxlx, "size", f.bytes.length);
    }

    /** The required image types not uploaded yet, by name. */
    static List<String> missingImages(State st, Applicant a) {
        List<String> l = new ArrayList<>();
        for (JsonElement e : imageTypes(st, a)) {
            JsonObject t = e.getAsJsonObject();
            if (Reply.num(t, "BX", 0) == 1 && !a.uploads.containsKey(Reply.num(t, "YXLX", -1))) {
                l.add(Reply.str(t, "YXLXMC"));
            }
        }
        return l;
    }

    /** The OCR stand-in for one image type: the side must be uploaded and the customer known. */
    static JsonObject checkOcr(State st, Applicant a, int yxlx) {
        JsonObject type = imageType(st, a, yxlx);
        String name = type == null ? String.valueOf(yxlx) : Reply.str(type, "YXLXMC");
        if (!a.uploads.containsKey(yxlx)) {
            return Reply.fail(name + "未上传");
        }
        if (yxlx != FRONT && yxlx != BACK) {
            return Reply.ok("yxlx", yxlx);
        }
        if (a.customer == null) {
            return Reply.fail("未能识别" + name + "的信息,请重新拍摄清晰的照片");
        }
        JsonObject c = a.customer;
        if (yxlx == FRONT) {
            return Reply.ok("yxlx", yxlx, "KHXM", Reply.str(c, "KHXM"), "ZJBH", Reply.str(c, "ZJBH"),
                    "XB", Reply.str(c, "XB"), "CSRQ", Reply.str(c, "CSRQ"), "MZDM", Reply.str(c, "MZDM"),
                    "ZJDZ", Reply.str(c, "ZJDZ"));
        }
        return Reply.ok("yxlx", yxlx, "ZJFZJG", Reply.str(c, "ZJFZJG"), "ZJYXQ", Reply.str(c, "ZJYXQ"));
    }

    /** What the OCR read from both sides of the ID card. */
    static JsonObject ocrInfo(State st, Applicant a) {
        for (int side : new int[] {FRONT, BACK}) {
            JsonObject one = checkOcr(st, a, side);
            if (!Reply.bool(one, "success")) {
                return one;
            }
        }
        JsonObject c = a.customer;
        JsonObject r = Reply.ok();
        for (String k : new String[] {"KHXM", "ZJLB", "ZJBH", "ZJDZ", "XB", "ZJYXQ", "YZBM", "CSRQ", "ZJFZJG", "MZDM"}) {
            r.addProperty(k, Reply.str(c, k));
        }
        return r;
    }

    /** Checks and keeps one step's form. */
    static JsonObject saveStep(State st, Applicant a, String step, String formjson) {
        if (st.data.section("stepNames").get(step) == null || "sjyz".equals(step) || "sqjg".equals(step)) {
            return Reply.fail("未知的步骤:" + step);
        }
        if (a.application != null) {
            return Reply.fail("开户申请已提交,资料不能再修改");
        }
        JsonObject form = Reply.parseObject(formjson);
        if (form == null) {
            return Reply.fail("表单数据格式不正确");
        }
        switch (step) {
            case "jbzl":
                if (Reply.str(form, "KHXM").isEmpty() || Reply.str(form, "ZJBH").isEmpty()) {
                    return Reply.fail("客户姓名和证件号码不能为空");
                }
                break;
            case "spjz":
                if (Reply.str(form, "KHSP").isEmpty() || Reply.str(form, "JZR").isEmpty()) {
                    return Reply.fail("视频见证尚未通过");
                }
                break;
            case "zsgl": {
                String sn = Reply.str(form, "SN");
                CertReq c = st.ca.bySn(sn);
                if (!sn.isEmpty() && (c == null || !c.owner.equals(a.owner()))) {
                    return Reply.fail("证书序列号" + sn + "不是为该客户签发的证书");
                }
                if (sn.isEmpty() && !st.data.certSkip(a.customer)) {
                    return Reply.fail("证书尚未安装");
                }
                break;
            }
            case "zqzh":
                if (!"1".equals(Reply.str(form, "SHAG")) && !"1".equals(Reply.str(form, "SZAG"))
                        && !"1".equals(Reply.str(form, "SHJJ")) && !"1".equals(Reply.str(form, "SZJJ"))) {
                    return Reply.fail("至少选择一个账户");
                }
                break;
            case "cgzd": {
                String note = checkBanks(st, Reply.arr(form, "CGYHSTR"));
                if (note == null && !st.data.certSkip(a.customer)) {
                    note = checkSigned(st, a, Reply.arr(form, "CGXYSTR"));
                }
                if (note != null) {
                    return Reply.fail(note);
                }
                break;
            }
            case "fxpc":
                if (Reply.str(form, "TMDAC").isEmpty()) {
                    return Reply.fail("风险评测问卷未作答");
                }
                break;
            case "hfwj": {
                String[] answers = Reply.str(form, "HFTMDAC").split(";");
                if (Reply.str(form, "HFTMDAC").isEmpty()) {
                    return Reply.fail("回访问卷未作答");
                }
                for (int i = 0; i < answers.length; i++) {
                    if (!answers[i].endsWith("|A")) {
                        return Reply.fail("回访问卷第" + (i + 1) + "题的回答不符合开户要求");
                    }
                }
                break;
            }
            default:
                break;
        }
        a.stepData.add(step, form);
        return Reply.ok("stepname", step);
    }

    /** The initial data of a step, as gotoStep answers it. */
    static JsonObject stepInit(State st, Applicant a, String step, String base) {
        Data d = st.data;
        JsonObject p = person(a);
        switch (step) {
            case "sjyz":
            case "sqjg":
            case "zsgl":
                return Reply.ok("stepname", step);
            case "yhxx":
                return Reply.ok("khxx", Reply.obj("KHXM", p.get("KHXM"), "ZJBH", p.get("ZJBH"), "ZJYXQ", p.get("ZJYXQ"),
                        "ZJDZ", p.get("ZJDZ"), "DZ", p.get("DZ"), "YZBM", p.get("YZBM"),
                        "ZY", d.dictNote("GT_ZYDM", Reply.str(p, "ZY")), "XL", d.dictNote("GT_XLDM", Reply.str(p, "XL"))));
            case "yxcj": {
                JsonObject xy = d.agreement(Reply.str(d.root, "yxcjAgreement"));
                JsonObject szzrs = xy == null ? new JsonObject()
                        : Reply.obj("ID", Reply.str(xy, "ID"), "XYBT", Reply.str(xy, "XYBT"));
                JsonArray szzrsArr = new JsonArray();
                if (xy != null) {
                    szzrsArr.add(szzrs);
                }
                return Reply.ok("yxArr", imageTypes(st, a).deepCopy(), "szzrsArr", szzrsArr, "szzrsJson", szzrs);
            }
            case "jbzl":
                return Reply.ok("yybArr", d.list("branches").deepCopy());
            case "spjz": {
                JsonObject v = d.section("video");
                JsonObject params = Reply.obj("COWORK_CC_SERVER", "127.0.0.1",
                        "COWORK_CC_PORT", Reply.num(v, "COWORK_CC_PORT", 5222),
                        "COWORK_CC_WORKGROUP", Reply.str(v, "COWORK_CC_WORKGROUP"),
                        "FXCKH_WSKH_ZDZH_UID", Reply.str(v, "FXCKH_WSKH_ZDZH_UID"),
                        "COWORK_CC_WSKH_URL", base, "YYB", Reply.str(p, "YYB"),
                        "DICT_KHFS_ZZKH", Reply.str(v, "DICT_KHFS_ZZKH"), "KHFS_NAME_ZZKH", Reply.str(v, "KHFS_NAME_ZZKH"));
                return Reply.ok("spjzParams", params, "KHXM", p.get("KHXM"), "ZJBH", p.get("ZJBH"));
            }
            case "zqzh":
                return zqzhInit(st, a);
            case "mmsz": {
                JsonArray rmm = new JsonArray();
                for (JsonElement e : d.list("weakPasswords")) {
                    rmm.add(Reply.obj("MM", e.getAsString()));
                }
                return Reply.ok("rmmArr", rmm);
            }
            case "cgzd":
                return banks(st);
            case "fxpc": {
                JsonObject f = d.section("fxpc");
                return Reply.ok("fxpcJson", Reply.obj("tmRecords", questions(f), "bzRecords", Reply.arr(f, "bands").deepCopy()));
            }
            case "hfwj":
                return Reply.ok("hfwjJson", Reply.obj("tmRecords", questions(d.section("hfwj"))));
            default:
                return Reply.fail("未知的步骤:" + step);
        }
    }

    private static JsonArray questions(JsonObject questionnaire) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Reply.arr(questionnaire, "questions")) {
            JsonObject q = e.getAsJsonObject().deepCopy();
            q.addProperty("WJID", Reply.str(questionnaire, "WJID"));
            out.add(q);
        }
        return out;
    }

    /** The depository banks with their agreements' titles, and in dhyhParams the banks whose form asks for the card number. */
    static JsonObject banks(State st) {
        Data d = st.data;
        JsonArray out = new JsonArray();
        StringBuilder dhyh = new StringBuilder();
        for (JsonElement e : d.list("banks")) {
            JsonObject b = e.getAsJsonObject();
            out.add(Reply.obj("YHDM", Reply.str(b, "YHDM"), "YHMC", Reply.str(b, "YHMC"), "KHTS", Reply.str(b, "KHTS"),
                    "XYBT", Reply.str(d.agreement(Reply.str(b, "XYID")), "XYBT")));
            if (Reply.bool(b, "DHYH")) {
                dhyh.append(dhyh.length() == 0 ? "" : ",").append(Reply.str(b, "YHDM"));
            }
        }
        return Reply.ok("cgyhArr", out, "dhyhParams", dhyh.toString());
    }

    /** Checks a depository form's CGYHSTR: a known bank, with its card number where the bank asks for it. */
    static String checkBanks(State st, JsonArray cgyhstr) {
        if (cgyhstr.size() == 0) {
            return "请选择存管银行";
        }
        for (JsonElement e : cgyhstr) {
            JsonObject chosen = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            JsonObject bank = st.data.bank(Reply.str(chosen, "YHDM"));
            if (bank == null) {
                return "未知的存管银行:" + Reply.str(chosen, "YHDM");
            }
            if (Reply.bool(bank, "DHYH") && !Reply.str(chosen, "YHZH").matches("\\d{12,19}")) {
                return "请输入正确的" + Reply.str(bank, "YHMC") + "卡号";
            }
        }
        return null;
    }

    /** Each agreement (HTXY) signed by the applicant's certificate: its QMLSH is a detachedSign record over its title. */
    static String checkSigned(State st, Applicant a, JsonArray cgxystr) {
        if (cgxystr.size() == 0) {
            return "存管协议未签署";
        }
        for (JsonElement e : cgxystr) {
            JsonObject xy = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            CertAuthority.SignRecord s = st.ca.signatures.get(Reply.str(xy, "QMLSH"));
            String title = Reply.str(st.data.agreement(Reply.str(xy, "HTXY")), "XYBT");
            if (s == null || !s.owner.equals(a.owner()) || title.isEmpty() || !title.equals(s.value)) {
                return "存管协议未签署";
            }
        }
        return null;
    }

    private static JsonObject zqzhInit(State st, Applicant a) {
        Data d = st.data;
        JsonObject z = d.section("zqzh");
        JsonObject acc = State.accounts(a.customer);
        JsonArray htxy = new JsonArray();
        for (JsonElement e : Reply.arr(z, "agreements")) {
            JsonObject xy = d.agreement(e.getAsString());
            if (xy != null) {
                htxy.add(Reply.obj("ID", Reply.str(xy, "ID"), "XYBT", Reply.str(xy, "XYBT"), "XYBB", Reply.str(xy, "XYBB")));
            }
        }
        JsonObject zsgl = a.step("zsgl");
        return Reply.ok(
                "dzqmyds", Reply.child(z, "dzqmyds") == null ? new JsonObject() : Reply.child(z, "dzqmyds").deepCopy(),
                "zdjydlxys", Reply.obj("xyid", Reply.str(z, "zdjyAgreement")),
                "gdzh_name_gdkh", Reply.child(z, "names") == null ? new JsonObject() : Reply.child(z, "names").deepCopy(),
                // Shanghai allows another account; Shenzhen only one account per market.
                "xkbzJson", Reply.obj("isYxXkShAg", true, "isYxXkSzAg", Reply.str(acc, "SZ").isEmpty(),
                        "isYxXkShJj", true, "isYxXkSzJj", Reply.str(acc, "SJ").isEmpty()),
                "gdzhxx", Reply.obj("gdzh_sh", acc.get("SH"), "gdzh_sz", acc.get("SZ"),
                        "gdzh_hj", acc.get("HJ"), "gdzh_sj", acc.get("SJ")),
                "SN", Reply.str(zsgl, "SN"), "DN", Reply.str(zsgl, "DN"),
                "gdkh_htxy", htxy);
    }

    static JsonObject agreement(State st, String id) {
        JsonObject xy = st.data.agreement(id);
        if (xy == null) {
            return Reply.fail("协议不存在:" + id);
        }
        return Reply.ok("ID", Reply.str(xy, "ID"), "XYBT", Reply.str(xy, "XYBT"), "XYBB", Reply.str(xy, "XYBB"),
                "XYNR", Reply.str(xy, "XYNR"));
    }

    // ---- video witness ----

    static JsonObject coworkUuid(State st, Applicant a) {
        String uuid = UUID.randomUUID().toString().replace("-", "");
        st.cowork.put(uuid, a);
        return Reply.ok("uuid", uuid);
    }

    /** The details of the customer a witness uuid was given for. */
    static JsonObject userInfo(State st, String uuid) {
        Applicant a = st.cowork.get(uuid);
        if (a == null) {
            return Reply.fail("无效的见证标识:" + uuid);
        }
        JsonObject p = person(a);
        if (Reply.str(p, "KHXM").isEmpty() || Reply.str(p, "ZJBH").isEmpty()) {
            return Reply.fail("客户资料不完整,不能进行视频见证");
        }
        JsonObject r = Reply.ok();
        for (String k : p.keySet()) {
            r.add(k, p.get(k));
        }
        r.addProperty("YYBMC", Reply.str(p, "YYBMC").isEmpty() ? st.data.branchName(Reply.str(p, "YYB")) : Reply.str(p, "YYBMC"));
        return r;
    }

    // ---- certificates ----

    /** A certificate request needs the passed video witness (or an opened account). */
    static JsonObject certRequest(State st, Applicant a) {
        if (a.step("spjz") == null && a.application == null) {
            return Reply.fail("请先完成视频见证");
        }
        CertReq r = st.ca.request(a.owner(), "reject".equals(Reply.str(a.customer, "certAudit")));
        return Reply.ok("ID", r.id, "zssqLx", r.zssqLx, "note", "证书申请已提交,等待审核");
    }

    /**
     * The state of the owner's request; a request waiting for review is reviewed now, except a
     * customer's whose review is pending: that query succeeds with no certJson.
     */
    static JsonObject queryCert(State st, Applicant a) {
        CertReq r = st.ca.current(a.owner());
        if (r == null) {
            return Reply.obj("success", false, "status", -1, "note", "未查询到证书申请记录");
        }
        if ("pending".equals(Reply.str(a.customer, "certAudit"))) {
            return Reply.ok("note", "证书申请审核中");
        }
        st.ca.review(r);
        if (r.rejected) {
            return Reply.obj("success", false, "status", st.data.zszjCode(), "note", "证书申请审核不通过");
        }
        return Reply.ok("certJson", CertAuthority.certJson(r));
    }

    /** Issues the certificate for the PKCS#10 request in form field p (JSON with CKH, AUTHCODE, PKCS). */
    static JsonObject downLoadCert(State st, Applicant a, Req req) throws Exception {
        JsonObject p = Reply.parseObject(req.p("p"));
        String ckh = Reply.str(p, "CKH");
        String authcode = Reply.str(p, "AUTHCODE");
        String pkcs = Reply.str(p, "PKCS");
        CertReq r = st.ca.byCkh(ckh);
        if (r == null) {
            return Reply.fail("证书存库号无效:" + ckh);
        }
        if (a != null && !r.owner.equals(a.owner())) {
            return Reply.fail("证书申请不属于该客户");
        }
        if (!r.authcode.equals(authcode)) {
            return Reply.fail("证书授权码不正确");
        }
        if (r.status == 0) {
            return Reply.fail("证书申请尚未审核通过");
        }
        if (r.status == 2) {
            return Reply.fail("该申请的证书已下载,请重新申请证书");
        }
        if (pkcs.isEmpty()) {
            return Reply.fail("缺少证书请求");
        }
        String note = st.ca.issue(r, pkcs);
        if (note != null) {
            return Reply.fail(note);
        }
        return Reply.ok("ZSSJ", st.ca.certBase64(r), "DN", r.dn, "CKH", r.ckh, "AUTHCODE", r.authcode, "SN", r.sn);
    }

    /** Verifies the signature over value with the certificate issued with serial sn; answers a recordid. */
    static JsonObject detachedSign(State st, Applicant a, Req req) {
        String sn = req.p("sn");
        String value = req.params.containsKey("value") ? req.params.get("value") : "";
        CertReq c = st.ca.bySn(sn);
        if (c != null && a != null && !c.owner.equals(a.owner())) {
            return Reply.fail("证书不属于该客户");
        }
        String note = st.ca.verify(sn, value, req.p("sign"));
        if (note != null) {
            return Reply.fail(note);
        }
        return Reply.ok("recordid", st.ca.record(c.owner, c.sn, value).id);
    }
}
