package cn.com.selmelin.android.wskh.common;

import org.json.JSONObject;

/**
 * Process-wide settings and state. Several fields are written at run time by PingThread's
 * background threads and by HeadsetReceiver.
 */
public class Config {

    public static boolean debug = false;

    public static final boolean IS_CHECK_SPJZ_NETWORK = true;//是否检查视频见证网络环境

    public static boolean allowZqzhBack = false;//是否允许证券账户回退
    public static boolean allowSpjzBack = false;//是否允许视频见证启用回退
    public static final boolean allowBack = true;//回退总开关
    public static boolean enbaleTwzs = false;//推荐转介及客户经理指定
    public static boolean setSpjzBtg = false;//视频见证是否使用笔迹确认(不勾选则使用易信采集)
    public static final boolean IS_CHECK_SFZ_TIP = true;//提示拍摄身份证提示
    public static final boolean IS_OPEN_SPEAK_CODE = false;//阅读语音播报速度 准确码

    public static final boolean enableSMS = false;

    public static final String KHFS = "5";//开户方式

    public static final boolean IS_SAVE_URL_PARAMETER = false;//是否保存,渠道，登陆名，密码

    public static final boolean IS_DYNAMIC_CHANGE_IP = true;//是否动态切换IP

    /**
     * Milliseconds TelnetThread and PingThread wait after starting all probes before choosing.
     * Probes still running then count as failed.
     */
    public static final long DYNAMIC_DNS_THREAD_SLEEP = 3200;//退出线程前等待最大时间

    public static boolean IS_USE_DYNAMIN_IP = true;//使用动态IP

    public static boolean IS_UPLOAD_DYNAMIN_IP_LOG = true;//是否是否上传切换动态IP的日志

    public static volatile boolean DYNAMIC_DNS_IS_RUNFINISH = false;//动态IP是否运行完毕

    /**
     * PingThread sets this true when choosing starts, and false when no address answered or there
     * is no network.
     */
    public static boolean DYNAMIC_DNS_IS_PING_FINISH = true;//动态IP是否全部Ping url 完毕

    public static volatile boolean DYNAMIC_DNS_IS_WAIT = true;//动态IP是否等待NET请求，默认等待.

    /**
     * Set by HeadsetReceiver: true while a headset is plugged in.
     */
    public static boolean isUseReceiver = false;

    public static boolean IS_USE_CERT = true;//使用指纹证通书（使用新版本证书验证）

    public static boolean IS_SMSCODE_CLICKED = false;//是否点击过获得验证码按钮

    public static String gdzkKhh;
    public static String mobileNo;//手机号码
    public static String bdid = "-1";
    public static String IS_QS;//是否签收完成，
    public static String actionId;

    //是否显示广证自开
    public static boolean isShowGdzk = false;
    public static int gdzkZsCode = -1;

    public static String zssqLx = "";
    public static final boolean enableZssq = true;
    public static int zdjydlxy;
    public static JSONObject systemConfig;//系统配置项

    //客户签收
    public static final boolean enableQmlsh = true;
    public static int QSXYID;
}
