// Stands in for the maker's library class AnimationsUtil.
package cn.com.selmelin.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/** Starts / finishes an activity with a fade transition (on the main thread). */
public class AnimationsUtil {
    public static void startAnimActivity(final Activity activity, final Intent intent) {
        onMain(new Runnable() {
            public void run() {
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    public static void finishAnimActivity(final Activity activity) {
        onMain(new Runnable() {
            public void run() {
                activity.finish();
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
