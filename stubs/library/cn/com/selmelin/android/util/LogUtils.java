// Stands in for the maker's library class LogUtils.
package cn.com.selmelin.android.util;

/** Debug log to standard output. */
public class LogUtils {
    public static void d(String msg) {
        System.out.println("D/wskh: " + msg);
    }

    public static void d(String msg, Throwable t) {
        d(msg);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }
}
