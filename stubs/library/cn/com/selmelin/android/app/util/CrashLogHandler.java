// Stands in for the maker's library class CrashLogHandler.
package cn.com.selmelin.android.app.util;

import cn.com.selmelin.android.app.InjectApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Default uncaught-exception handler: writes the throwable, the listener's extra info and the
 * time into a file of getLogFolder(), then hands the throwable on to the previous handler.
 */
public class CrashLogHandler implements Thread.UncaughtExceptionHandler {

    public interface CrashLogListener {
        String getLogFileName(Throwable throwable, Date date);

        Map<String, String> getExtendInfo();

        void beforeHandlerException(CrashLogHandler logHandler, Thread thread, Throwable throwable);

        void afterHandlerException(CrashLogHandler logHandler, File logFile);
    }

    private static CrashLogHandler instance;

    private Thread.UncaughtExceptionHandler previous;
    private CrashLogListener listener;

    public static synchronized CrashLogHandler getInstance() {
        if (instance == null) {
            instance = new CrashLogHandler();
        }
        return instance;
    }

    /** Makes this the default uncaught-exception handler (once). */
    public synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void setLogListener(CrashLogListener listener) {
        this.listener = listener;
    }

    /** The folder under the app's files dir that holds the crash logs (created). */
    public File getLogFolder() {
        File folder = new File(InjectApplication.getApplication().getFilesDir(), "crash_log");
        folder.mkdirs();
        return folder;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        CrashLogListener l = listener;
        try {
            if (l != null) {
                l.beforeHandlerException(this, thread, throwable);
            }
            Date date = new Date();
            String name = l != null ? l.getLogFileName(throwable, date)
                    : new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(date);
            File file = new File(getLogFolder(), name);
            PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            try {
                w.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date));
                w.println("thread: " + thread.getName());
                if (l != null && l.getExtendInfo() != null) {
                    for (Map.Entry<String, String> e : l.getExtendInfo().entrySet()) {
                        w.println(e.getKey() + ": " + e.getValue());
                    }
                }
                throwable.printStackTrace(w);
            } finally {
                w.close();
            }
            if (l != null) {
                l.afterHandlerException(this, file);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
