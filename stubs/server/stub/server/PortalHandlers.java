/*
 * Stand-in for the broker's server (test source root): the portal's /xwd/mobile/... paths. Login by
 * customer number and AxCodec-encoded password (a session uuid), plain HTML pages that show their
 * path and the session's customer and call the app's ApexJs bridge, and the pages' image upload.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import stub.server.State.StoredFile;

final class PortalHandlers {

    static final String UPLOAD = "/xwd/mobile/upload";

    /** Page paths and their titles; the tab pages the app loads. */
    private static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("/xwd/mobile/welcome/sy", "首页");
        PAGES.put("/xwd/mobile/jk/xzcp", "贷款产品");
        PAGES.put("/xwd/mobile/jk/jk", "借款申请");
        PAGES.put("/xwd/mobile/hk/wdjk", "我的借款");
        PAGES.put("/xwd/mobile/user/me", "我的");
        PAGES.put("/xwd/mobile/user/bczy_tx", "补充职业信息");
    }

    private final State st;

    PortalHandlers(State st) {
        this.st = st;
    }

    void register(Map<String, StubServer.Handler> routes) {
        routes.put("/xwd/mobile/user/loginByMobile", r -> Reply.json(login(r)));
        routes.put(UPLOAD, r -> Reply.json(upload(r)));
        for (String path : PAGES.keySet()) {
            routes.put(path, r -> Reply.html(page(r)));
        }
        routes.put("/xwd/mobile/user/timeout.jsp", r -> Reply.html(simple("登录已超时", "请重新登录。")));
        routes.put("/xwd/mobile/user/toLogin", r -> Reply.html(simple("登录", "请在应用的登录界面输入客户号和密码。")));
    }

    /** AxCodec in reverse: Base64, then each byte XOR 0x5A, then UTF-8. */
    static String decodePassword(String encoded) {
        try {
            byte[] b = Base64.getDecoder().decode(encoded);
            for (int i = 0; i < b.length; i++) {
                b[i] ^= 0x5A;
            }
            return new String(b, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private JsonObject login(Req r) {
        String khh = r.p("khh");
        if (khh.isEmpty()) {
            return Reply.fail("请输入客户号");
        }
        if (r.p("password").isEmpty()) {
            return Reply.fail("请输入密码");
        }
        JsonObject c = st.data.customerByKhh(khh);
        if (c == null || !decodePassword(r.p("password")).equals(Reply.str(c, "password"))) {
            return Reply.fail("客户号或密码错误");
        }
        String uuid = UUID.randomUUID().toString().replace("-", "");
        st.sessions.put(uuid, c);
        return Reply.ok("uuid", uuid, "khh", khh, "khxm", Reply.str(c, "KHXM"),
                "bczy_tx", Reply.str(c, "ZY").isEmpty());
    }

    private JsonObject upload(Req r) {
        JsonObject c = st.sessions.get(r.p("uuid"));
        if (c == null) {
            return Reply.fail("登录已超时,请重新登录");
        }
        Req.Part f = r.file();
        if (f == null) {
            return Reply.fail("没有上传的图片");
        }
        if (!Flow.isImage(f.bytes)) {
            return Reply.fail("上传的文件不是有效的图片");
        }
        String path = "xwd/" + Reply.str(c, "khh") + "/" + (r.p("yxlx").isEmpty() ? "0" : r.p("yxlx")) + "_"
                + st.next() + Flow.extension(f.bytes);
        st.files.put(path, new StoredFile(path, f.bytes));
        return Reply.ok("filepath", path, "yxlx", r.p("yxlx"), "size", f.bytes.length);
    }

    private String page(Req r) {
        String title = PAGES.get(r.path);
        String uuid = r.p("uuid");
        JsonObject c = st.sessions.get(uuid);
        boolean open = r.path.endsWith("/welcome/sy") || r.path.endsWith("/jk/xzcp");
        StringBuilder b = new StringBuilder();
        b.append("<p id=\"path\">页面: ").append(Reply.esc(r.path)).append("</p>\n");
        if (c == null) {
            b.append("<p id=\"session\">未登录</p>\n");
            if (!open) {
                b.append("<p>登录已超时,请重新登录。</p>\n<p><a id=\"timeout\" href=\"/xwd/mobile/user/timeout.jsp\">重新登录</a></p>\n");
                return frame(title, b.toString());
            }
            b.append("<p><a id=\"login\" href=\"/xwd/mobile/user/toLogin\">登录</a></p>\n");
        } else {
            b.append("<p id=\"session\">客户: ").append(Reply.esc(Reply.str(c, "KHXM"))).append(" (")
                    .append(Reply.esc(Reply.str(c, "khh"))).append(")</p>\n");
        }
        String q = c == null ? "" : "?uuid=" + Reply.esc(uuid);
        String amp = c == null ? "?" : q + "&amp;";
        switch (r.path.substring(r.path.lastIndexOf('/') + 1)) {
            case "sy":
                b.append("<p>欢迎使用移动金融服务。</p>\n")
                        .append(button(4, "网上开户"))
                        .append(button(5, "日借日还(随借随还)"))
                        .append(button(9, "日借月还"))
                        .append(button(11, "日借日还(预告)"))
                        .append(button(12, "日借月还(预告)"))
                        .append(button(6, "分享给好友"));
                break;
            case "xzcp":
                b.append("<ul>\n");
                for (int zjfl = 0; zjfl < 2; zjfl++) {
                    for (int tdlx = 0; tdlx < 2; tdlx++) {
                        b.append("<li><a href=\"/xwd/mobile/jk/jk").append(amp).append("zjfl=").append(zjfl)
                                .append("&amp;tdlx=").append(tdlx).append("\">")
                                .append(zjfl == 0 ? "日借日还" : "日借月还").append(tdlx == 0 ? "" : "(预告)")
                                .append("</a></li>\n");
                    }
                }
                b.append("</ul>\n").append(button(2, "显示还款红点")).append(button(3, "隐藏还款红点"));
                break;
            case "jk":
                b.append("<p id=\"product\">资金分类: ").append(Reply.esc(r.p("zjfl"))).append(", 通道类型: ")
                        .append(Reply.esc(r.p("tdlx"))).append("</p>\n")
                        .append(uploadButton(uuid, "1", "上传借款资料"));
                break;
            case "wdjk":
                b.append("<p id=\"loans\">暂无借款记录</p>\n").append(button(8, "退出"));
                break;
            case "me":
                b.append("<p id=\"phone\">手机: ").append(Reply.esc(mask(Reply.str(c, "SJ")))).append("</p>\n")
                        .append("<p id=\"zjbh\">证件号码: ").append(Reply.esc(mask(Reply.str(c, "ZJBH")))).append("</p>\n")
                        .append(uploadButton(uuid, "2", "上传头像"))
                        .append(button(0, "显示我的红点")).append(button(1, "隐藏我的红点"))
                        .append(button(10, "查看版本"))
                        .append("<p><a id=\"logout\" href=\"/xwd/mobile/user/toLogin\">退出登录</a></p>\n");
                break;
            case "bczy_tx":
                b.append("<p id=\"tip\">您的职业信息尚未填写,请到营业部或客服补充。</p>\n")
                        .append("<p><a id=\"continue\" href=\"").append(continuePath(r.p("pageName"))).append(q)
                        .append("\">继续</a></p>\n");
                break;
            default:
                break;
        }
        b.append("<p><a id=\"home\" href=\"/xwd/mobile/welcome/sy").append(q).append("\">首页</a> ")
                .append("<a id=\"tel\" href=\"tel:4000000000\">客服电话</a></p>\n");
        return frame(title, b.toString());
    }

    private static String continuePath(String pageName) {
        for (String path : PAGES.keySet()) {
            if (!pageName.isEmpty() && path.endsWith("/" + pageName)) {
                return path;
            }
        }
        return "/xwd/mobile/welcome/sy";
    }

    private static String mask(String s) {
        return s.length() < 8 ? s : s.substring(0, 3) + "****" + s.substring(s.length() - 4);
    }

    private static String button(int code, String label) {
        return "<button id=\"msg" + code + "\" onclick=\"ApexJs.sendMessage(" + code + ",'')\">" + label + "</button>\n";
    }

    private static String uploadButton(String uuid, String yxlx, String label) {
        return "<button id=\"upload" + yxlx + "\" onclick=\"ApexJs.openFileSelector('" + UPLOAD + "?uuid="
                + Reply.esc(uuid) + "','" + yxlx + "')\">" + label + "</button>\n"
                + "<p id=\"uploadResult\"></p><p id=\"uploadState\"></p>\n";
    }

    private static String simple(String title, String text) {
        return frame(title, "<p>" + Reply.esc(text) + "</p>\n");
    }

    private static String frame(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + Reply.esc(title) + "</title>\n"
                + "<script>\n"
                + "function show(id, text) { var e = document.getElementById(id); if (e) { e.innerText = text; } }\n"
                + "function onUploadSuccess(json) { var o = typeof json === 'string' ? JSON.parse(json) : json;"
                + " show('uploadResult', '上传成功: ' + o.filepath); }\n"
                + "function onUploadFail(note) { show('uploadResult', '上传失败: ' + note); }\n"
                + "function onUploadEnd() { show('uploadState', '上传结束'); }\n"
                + "function setVersionDate(text) { var v = JSON.parse(text);"
                + " show('version', '版本 ' + v.versionName + ', 系统 ' + v.systemVersion); }\n"
                + "function ApexJs_callBackAction() { history.back(); }\n"
                + "</script></head>\n<body>\n<h1>" + Reply.esc(title) + "</h1>\n" + body
                + "<p id=\"version\"></p>\n</body></html>\n";
    }
}
