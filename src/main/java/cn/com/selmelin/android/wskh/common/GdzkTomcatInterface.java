/*
 * Collects server-relative request paths as string constants, grouped by their comments into the
 * account-opening step flow, cooperative collection and media transfer, agreement text, final
 * submission, certificate handling, login and an OCR information check.
 */
package cn.com.selmelin.android.wskh.common;

public class GdzkTomcatInterface {
    //查询开户流程
    public static final String GET_ALL_STEP_INFO = "/eckh/mobile/main/getAllStepInfo";
    public static final String GET_STEP_INFO = "/eckh/mobile/main/getStepInfo";
    public static final String SAVE_STEP_INFO = "/eckh/mobile/main/saveStepInfo";
    public static final String QUERY_OPEN_RECORD = "/eckh/mobile/main/queryGDKHLS";
    public static final String GOTO_STEP = "/eckh/mobile/main/gotoStep";

    //云信采集
    public static final String GET_UUID = "/eckh/mobile/cowork/getUUID";
    public static final String GET_USER_INFO_BY_UUID = "/eckh/mobile/cowork/getUserInfoByUUID";
    public static final String YXCJ_UPLOAD = "/eckh/mobile/media/upload";
    /**
     * Unlike the other paths in this class, this one starts with /wskh rather than /eckh.
     */
    public static final String YXCJ_DOWNLOAD = "/wskh/mobile/main/download";


    //获取协议内容
    public static final String GET_XYNR = "/eckh/mobile/main/queryHtxy";

    //最后提交
    public static final String LAST_COMMIT = "/eckh/mobile/main/gdkhCommit";

    //证书相关
    public static final String CERT_REQUEST = "/eckh/mobile/cert/certRequest";
    public static final String DETACHED_SIGN = "/eckh/mobile/cert/detachedSign";
    public static final String CERT_QUERY = "/eckh/mobile/cert/queryCert";
    public static final String CERT_DOWNLOAD = "/eckh/mobile/cert/downLoadCert";


    //登录
    public static final String LOGIN = "/eckh/mobile/login/loginByKhh";


    /**
     * Sits outside the commented groups, although it shares the /eckh/mobile/main prefix of the
     * step-flow paths.
     */
    public static final String CHECK_OCR = "/eckh/mobile/main/checkOcrInfo";

}
