/*
 * Application startup that prepares global HTTP settings and crash logging. `onCreate` clears the
 * default SharedPreferences, re-initialises configuration, and starts the endpoint probe on its
 * own thread. It then adds device and app-version headers to `EasyHttpEngine` and uploads existing
 * crash logs in the background. Finally it installs a crash listener that names log files and
 * attaches `appInfo`, which is filled earlier in `onCreate`.
 */
package cn.com.selmelin.android.wskh.common.app;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.app.util.CrashLogHandler;
import cn.com.selmelin.android.tools.config.ConfigPrefenceActivity;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.util.LogUploalUtil;
import cn.com.selmelin.android.util.LogUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * app 全局配置(包括http访问时的header)
 *
 */
public class WskhApplication extends InjectApplication {
    /**
     * Read by `getExtendInfo` when a crash is logged; it stays "" if the package lookup below
     * fails.
     */
    private String appInfo = "";

    @SuppressLint("SimpleDateFormat")
	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InjectApplication.getApplication());
		// Clearing runs before the probe starts, because the probe thread later writes
		// `http_type`, `ip`, `port` and `error_tip` back.
		sp.edit().clear().commit();
		ConfigPrefenceActivity.initConfig();
          TelnetThread telnetThread = new TelnetThread(this);
          // Returns at once, so the headers below are added while probes are still running.
          telnetThread.ping();  
            try {
                String msg = "Product: " + android.os.Build.PRODUCT;
                msg += ", CPU_ABI: " + android.os.Build.CPU_ABI;
                msg += ", TAGS: " + android.os.Build.TAGS;
                msg += ", VERSION_CODES.BASE: 1";//VERSION_CODES.BASE
                msg += ", MODEL: " + android.os.Build.MODEL;
                msg += ", SDK: " + android.os.Build.VERSION.SDK;
                msg += ", VERSION.RELEASE: " + android.os.Build.VERSION.RELEASE;
                msg += ", DEVICE: " + android.os.Build.DEVICE;
                msg += ", DISPLAY: " + android.os.Build.DISPLAY;
                msg += ", BRAND: " + android.os.Build.BRAND;
                msg += ", BOARD: " + android.os.Build.BOARD;
                msg += ", FINGERPRINT: " + android.os.Build.FINGERPRINT;
                msg += ", ID: " + android.os.Build.ID;
                msg += ", MANUFACTURER: " + android.os.Build.MANUFACTURER;
                msg += ", USER: " + android.os.Build.USER;

                EasyHttpEngine.addHeader("phoneInfo", msg);
                // If `getPackageInfo` throws, the `phoneInfo` header added just before remains,
                // but `appVersion` and `appInfo` are not set.
                EasyHttpEngine.addHeader("appVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                appInfo = "示例应用_"+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Uploads the crash-log folder off the main thread so startup is not blocked.
            new Thread(new Runnable() {
                public void run() {
                    LogUploalUtil.uploadLogFile("/wskh/mobile/log/upload", CrashLogHandler.getInstance().getLogFolder(), WskhApplication.this);
                }
            }).start();

            // `crashLogHandler` is not declared here, so it comes from `InjectApplication`.
            this.crashLogHandler.setLogListener(new CrashLogHandler.CrashLogListener() {
                @SuppressLint("SimpleDateFormat")
                private SimpleDateFormat fmt = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");

                @Override
                public String getLogFileName(Throwable throwable, Date date) {
                    //生成记录文件名称
                    String result;
                    try {
                        TelephonyManager manager = (TelephonyManager) WskhApplication.this.getSystemService(TELEPHONY_SERVICE);
                        result = manager.getDeviceId() + "_" +fmt.format(date);
                    } catch (Exception e) {
                        LogUtils.d("无权限读取设备TelephonyManager信息", e);
                        result = fmt.format(date);
                    }
                    return result;
                }

                @Override
                public Map<String, String> getExtendInfo() {
                    //附加信息
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("appInfo", appInfo);
                    return map;
                }

                @Override
                public void beforeHandlerException(CrashLogHandler logHandler, Thread thread, Throwable throwable) {
                    //例如：保存用户进度
                }

                @Override
                public void afterHandlerException(CrashLogHandler logHandler, File logFile) {
                    //例如：通知其它子系统（主要是service）App出异常,保存进度等操作
                }
            });
	}
}
