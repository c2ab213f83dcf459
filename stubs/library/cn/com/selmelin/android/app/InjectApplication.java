// Stands in for the maker's library class InjectApplication.
package cn.com.selmelin.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.com.selmelin.android.app.util.CrashLogHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application: keeps itself reachable statically, tracks the live activities and the one in
 * front, and installs the crash log handler.
 */
public class InjectApplication extends Application {
    private static InjectApplication application;
    private static volatile Activity currentActivity;
    private static final List<Activity> activities = new ArrayList<Activity>();

    protected CrashLogHandler crashLogHandler;

    public static InjectApplication getApplication() {
        return application;
    }

    /** The activity last resumed that is still alive (null when none). */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** Finishes every live activity. */
    public static void exitApp() {
        List<Activity> copy;
        synchronized (activities) {
            copy = new ArrayList<Activity>(activities);
        }
        for (Activity a : copy) {
            a.finish();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        crashLogHandler = CrashLogHandler.getInstance();
        crashLogHandler.install();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                synchronized (activities) {
                    activities.add(a);
                }
            }

            public void onActivityResumed(Activity a) {
                currentActivity = a;
            }

            public void onActivityDestroyed(Activity a) {
                synchronized (activities) {
                    activities.remove(a);
                }
                if (currentActivity == a) {
                    currentActivity = null;
                }
            }

            public void onActivityStarted(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        });
    }
}
