/*
 * Stand-in for the broker's server (test source root): the /eckh/mobile/... paths of the
 * shareholder-card account opening, kept per customer number (khh): login with the AxCodec-encoded
 * password, the server-named steps, step data, images, OCR, video witness, certificates, the commit
 * and the list of applications (queryGDKHLS).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import stub.server.State.Applicant;

/**
 * Maps each /eckh/mobile path to a handler whose JsonObject answer Reply.json writes out.
 * loginByKhh compares the AxCodec-decoded password with the customer's own, marks the flow
 * verified and keeps a fresh actionid in st.byAction; every other handler goes through flow(),
 * which finds the applicant by khh or by that actionid and throws StubServer.Note unless it is a
 * verified khh flow. Login answers one of two things: the summary of an application waiting for
 * review (SHJG -1), or the step table from gdzkSteps with currentStep. gdkhCommit counts each
 * gdzkSteps step as done in these cases: yhxx always, zsgl when certSkip applies, yxcj when no
 * required image is missing, and any other step once it has saved data. It then files a record
 * with SHJG -1 and clears the step data, uploads and htxy, and a second commit fails while that
 * record is pending. queryGDKHLS lists copies of the records, newest first.
 */
final class EckhHandlers {

    private final State st;

    EckhHandlers(State st) {
        this.st = st;
    }

    void register(Map<String, StubServer.Handler> routes) {
        String e = "/eckh/mobile";
        routes.put(e + "/login/loginByKhh", r -> Reply.json(login(r)));
        routes.put(e + "/main/getAllStepInfo", r -> Reply.json(Reply.ok("allStepData", allStepData(flow(r)))));
        routes.put(e + "/main/getStepInfo", r -> Reply.json(WskhHandlers.getStepInfo(flow(r), r.p("stepname"))));
        routes.put(e + "/main/saveStepInfo", r -> Reply.json(Flow.saveStep(st, flow(r), r.p("stepname"), r.p("formjson"))));
        routes.put(e + "/main/gotoStep", r -> Reply.json(gotoStep(r)));
        routes.put(e + "/main/queryGDKHLS", r -> Reply.json(records(flow(r))));
        routes.put(e + "/main/checkOcrInfo", r -> Reply.json(checkOcr(r)));
        routes.put(e + "/main/queryHtxy", r -> Reply.json(Flow.agreement(st, r.p("id"))));
        routes.put(e + "/main/gdkhCommit", r -> Reply.json(commit(flow(r))));
        routes.put(e + "/media/upload", r -> Reply.json(Flow.upload(st, flow(r), r, r.p("xyid"))));
        routes.put(e + "/cowork/getUUID", r -> Reply.json(Flow.coworkUuid(st, flow(r))));
        routes.put(e + "/cowork/getUserInfoByUUID", r -> Reply.json(Flow.userInfo(st, WskhHandlers.uuidParam(r))));
        routes.put(e + "/cert/certRequest", r -> Reply.json(Flow.certRequest(st, flow(r))));
        routes.put(e + "/cert/queryCert", r -> Reply.json(Flow.queryCert(st, flow(r))));
        routes.put(e + "/cert/downLoadCert", r -> Reply.json(Flow.downLoadCert(st, flow(r), r)));
        routes.put(e + "/cert/detachedSign", r -> Reply.json(Flow.detachedSign(st, flow(r), r)));
    }

    /** The customer number's flow, which must have logged in: by khh, else by the session's actionid. */
    private Applicant flow(Req r) {
        Applicant a = r.p("khh").isEmpty() ? st.byAction.get(r.p("actionid")) : st.byKhh.get(r.p("khh"));
        if (a == null || !"khh".equals(a.kind) || !a.verified) {
            throw new StubServer.Note("请先使用客户号登录");
        }
        return a;
    }

    /** The application waiting for review (SHJG -1), or null. */
    private static JsonObject pending(Applicant a) {
        for (JsonObject rec : a.records) {
            if ("-1".equals(Reply.str(rec, "SHJG"))) {
                return rec;
            }
        }
        return null;
    }

    private JsonObject login(Req r) {
        String khh = r.p("khh");
        if (khh.isEmpty() || r.p("password").isEmpty()) {
            return Reply.fail("请输入客户号和密码");
        }
        Applicant a = st.eckh(khh);
        if (a == null || !PortalHandlers.decodePassword(r.p("password")).equals(Reply.str(a.customer, "password"))) {
            return Reply.fail("客户号或密码错误");
        }
        a.verified = true;
        a.actionid = UUID.randomUUID().toString();
        st.byAction.put(a.actionid, a);
        JsonObject names = Reply.child(st.data.section("zqzh"), "names");
        JsonObject res = Reply.ok("khh", khh, "actionid", a.actionid, "CERTSKIP", st.data.certSkip(a.customer),
                "ZSZJCODE", String.valueOf(st.data.zszjCode()),
                "gdzh_name_gdkh", names == null ? new JsonObject() : names.deepCopy());
        JsonObject rec = pending(a);
        if (rec != null) {
            res.add("khbdinfo", Reply.obj("KHXM", Reply.str(a.customer, "KHXM"), "KHH", khh,
                    "ZJBH", Reply.str(a.customer, "ZJBH"), "SQRQ", Reply.str(rec, "SQRQ")));
            res.addProperty("SQ_GDKH_SH", "1".equals(Reply.str(rec, "GDKH_SH")) ? "新开" : "不开");
            res.addProperty("SQ_GDKH_SZ", "1".equals(Reply.str(rec, "GDKH_SZ")) ? "新开" : "不开");
            res.addProperty("SQ_GDKH_HJ", "2".equals(Reply.str(rec, "GDKH_HJ")) ? "新开" : "不开");
            res.addProperty("SQ_GDKH_SJ", "2".equals(Reply.str(rec, "GDKH_SJ")) ? "新开" : "不开");
            return res;
        }
        JsonObject steps = new JsonObject();
        JsonObject stepNames = new JsonObject();
        int i = 1;
        for (JsonElement e : st.data.list("gdzkSteps")) {
            String step = Reply.str(e.getAsJsonObject(), "step");
            steps.addProperty(String.valueOf(i++), step);
            stepNames.addProperty(step, Reply.str(e.getAsJsonObject(), "name"));
        }
        res.add("khbdinfo", new JsonObject());
        res.add("mobileKhStep", steps);
        res.add("mobileKhStepName", stepNames);
        res.addProperty("currentStep", currentStep(a));
        return res;
    }

    /** Where a returning customer resumes: the first step not done once any step after yhxx is done. */
    private String currentStep(Applicant a) {
        String first = null;
        boolean any = false;
        for (JsonElement e : st.data.list("gdzkSteps")) {
            String step = Reply.str(e.getAsJsonObject(), "step");
            boolean done;
            if ("yhxx".equals(step)) {
                continue;
            } else if ("yxcj".equals(step)) {
                done = !a.uploads.isEmpty() && Flow.missingImages(st, a).isEmpty();
                any |= !a.uploads.isEmpty();
            } else {
                done = a.step(step) != null;
                any |= done;
            }
            if (!done && first == null) {
                first = step;
            }
        }
        if (!any) {
            return "";
        }
        return first != null ? first : Reply.str(st.data.list("gdzkSteps").get(st.data.list("gdzkSteps").size() - 1)
                .getAsJsonObject(), "step");
    }

    /** The saved steps, with the customer's details on file as the jbzl block (the flow has no jbzl step). */
    private static JsonObject allStepData(Applicant a) {
        JsonObject d = a.stepData.deepCopy();
        if (!d.has("jbzl")) {
            d.add("jbzl", Flow.person(a));
        }
        return d;
    }

    private JsonObject gotoStep(Req r) {
        Applicant a = flow(r);
        String step = r.p("stepname");
        for (JsonElement e : st.data.list("gdzkSteps")) {
            if (step.equals(Reply.str(e.getAsJsonObject(), "step"))) {
                return Flow.stepInit(st, a, step, r.base);
            }
        }
        return "sqjg".equals(step) || "khhyz".equals(step) ? Reply.ok("stepname", step) : Reply.fail("未知的步骤:" + step);
    }

    private JsonObject checkOcr(Req r) {
        try {
            return Flow.checkOcr(st, flow(r), Integer.parseInt(r.p("yxlx")));
        } catch (NumberFormatException e) {
            return Reply.fail("影像类型不正确:" + r.p("yxlx"));
        }
    }

    /** Checks the server-named steps were done and files the application for review. */
    private JsonObject commit(Applicant a) {
        if (pending(a) != null) {
            return Reply.fail("已有待审核的股东卡开户申请");
        }
        boolean certSkip = st.data.certSkip(a.customer);
        for (JsonElement e : st.data.list("gdzkSteps")) {
            String step = Reply.str(e.getAsJsonObject(), "step");
            boolean done = "yhxx".equals(step) || ("zsgl".equals(step) && certSkip)
                    || ("yxcj".equals(step) ? Flow.missingImages(st, a).isEmpty() : a.step(step) != null);
            if (!done) {
                return Reply.fail("请先完成「" + Reply.str(e.getAsJsonObject(), "name") + "」步骤");
            }
        }
        JsonObject zqzh = a.step("zqzh");
        Date now = new Date();
        JsonObject rec = Reply.obj("SQRQ", new SimpleDateFormat("yyyyMMdd").format(now),
                "SQSJ", new SimpleDateFormat("HH:mm:ss").format(now), "SHJG", "-1",
                "GDKH_SH", "1".equals(Reply.str(zqzh, "SHAG")) ? "1" : "0",
                "GDKH_SZ", "1".equals(Reply.str(zqzh, "SZAG")) ? "1" : "0",
                "GDKH_HJ", "1".equals(Reply.str(zqzh, "SHJJ")) ? "2" : "0",
                "GDKH_SJ", "1".equals(Reply.str(zqzh, "SZJJ")) ? "2" : "0",
                "HAZH", "", "SAZH", "", "HJZH", "", "SJZH", "", "QMLSH", qmlsh(zqzh));
        a.records.add(rec);
        for (String k : new ArrayList<>(a.stepData.keySet())) {
            a.stepData.remove(k);
        }
        a.uploads.clear();
        a.htxy = "";
        return Reply.ok("note", "股东卡开户申请已提交,请等待审核");
    }

    private static String qmlsh(JsonObject zqzh) {
        JsonArray xy = Reply.arr(zqzh, "XYSTR");
        return xy.size() == 0 ? "" : Reply.str(xy.get(0).getAsJsonObject(), "QMLSH");
    }

    private static JsonObject records(Applicant a) {
        JsonArray list = new JsonArray();
        for (int i = a.records.size() - 1; i >= 0; i--) {
            list.add(a.records.get(i).deepCopy());
        }
        return Reply.ok("khbdInfo", list, "count", list.size());
    }
}
