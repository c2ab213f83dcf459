// Stands in for the maker's library class LogUploalUtil.
package cn.com.selmelin.android.util;

import android.content.Context;

import cn.com.selmelin.android.tools.net.RequestParams;

import java.io.File;

/** Uploads log files to the server. */
public class LogUploalUtil {
    /** Uploads each file of folder to the server path (blocking); each file the server took is deleted. */
    public static void uploadLogFile(String path, File folder, Context context) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            try {
                if (EasyHttpEngine.uploadFile(path, new RequestParams(), file).getJsonObject().optBoolean("success")) {
                    file.delete();
                }
            } catch (Exception e) {
                LogUtils.d("日志上传失败:" + file.getName() + " " + e.getMessage());
            }
        }
    }
}
