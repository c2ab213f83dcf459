// Stands in for the maker's library class MsgBuilder.
package cn.com.selmelin.android.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.com.selmelin.android.app.BaseV4Activity;

/**
 * Messages to the screen, by code: 1 show the progress dialog with the text, 2 hide it, 8 show
 * it again, 3/4/18 a short notice, 5 an alert with the text and one button. A message reaches
 * the main thread through the handler it is sent to (an IHandler hands it to its activity) or,
 * sent to an activity, through the main looper.
 */
public class MsgBuilder {
    /** arg1 value of a code-1 message whose progress dialog the user may not cancel. */
    public static final int NOT_CANCELABLE = 1;

    public static Message build(int code) {
        return build(code, null);
    }

    public static Message build(int code, String text) {
        Message msg = Message.obtain();
        msg.what = code;
        msg.obj = text;
        return msg;
    }

    public static void sendMsg(Handler handler, int code) {
        sendMsg(handler, code, null);
    }

    public static void sendMsg(Handler handler, int code, String text) {
        handler.sendMessage(build(code, text));
    }

    public static void sendMsg(Activity activity, int code) {
        sendMsg(activity, code, null);
    }

    public static void sendMsg(final Activity activity, int code, String text) {
        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                show(activity, msg);
                return true;
            }
        }).sendMessage(build(code, text));
    }

    /** Shows a message on the given screen; runs on the main thread. */
    public static void show(Context context, Message msg) {
        if (context instanceof BaseV4Activity) {
            ((BaseV4Activity) context).showMsg(msg);
            return;
        }
        if (context == null) {
            return;
        }
        String text = (String) msg.obj;
        switch (msg.what) {
        case 3:
        case 4:
        case 18:
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            break;
        case 5:
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                new AlertDialog.Builder(context).setMessage(text).setPositiveButton("确定", null).show();
            }
            break;
        default:
            break;
        }
    }
}
