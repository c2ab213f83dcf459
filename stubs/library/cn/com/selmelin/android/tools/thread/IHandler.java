// Stands in for the maker's library class IHandler.
package cn.com.selmelin.android.tools.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.selmelin.android.app.util.MsgBuilder;

/** A Handler on the main looper that shows the MsgBuilder messages it gets on its context. */
public class IHandler extends Handler {
    private final Context context;

    public IHandler(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        MsgBuilder.show(context, msg);
    }
}
