// Stands in for the maker's library class InterruptThread.
package cn.com.selmelin.android.tools.thread;

import android.content.Context;
import android.os.Message;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.util.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs a public method of the subclass on a new thread: execute("name", args...). With
 * setShowProgress(true) the context's progress dialog is shown before and hidden after.
 * uiHandler (main looper) carries posted work and MsgBuilder messages to the context.
 */
public class InterruptThread {
    protected Context context;
    public IHandler uiHandler;

    private boolean showProgress = false;
    private boolean cancelable = true;
    private volatile boolean stoped = false;
    private volatile Thread worker;

    public InterruptThread(Context context) {
        this.context = context;
        this.uiHandler = new IHandler(context);
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /** Shows text in the progress dialog (only when this worker shows progress). */
    public void updateProgress(String text) {
        if (showProgress) {
            Message msg = MsgBuilder.build(1, text);
            msg.arg1 = cancelable ? 0 : MsgBuilder.NOT_CANCELABLE;
            uiHandler.sendMessage(msg);
        }
    }

    public void interrupt() {
        stoped = true;
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
    }

    public boolean isStoped() {
        return stoped;
    }

    public void execute(final String methodName, Object... arguments) {
        final Object[] args = arguments == null ? new Object[0] : arguments;
        final Method method = findMethod(methodName, args);
        updateProgress("请稍候...");
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    method.invoke(InterruptThread.this, args);
                } catch (InvocationTargetException e) {
                    LogUtils.d(InterruptThread.this.getClass().getName() + "." + methodName + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    LogUtils.d(InterruptThread.this.getClass().getName() + "." + methodName + " failed", e);
                } finally {
                    if (showProgress) {
                        MsgBuilder.sendMsg(uiHandler, 2);
                    }
                }
            }
        }, getClass().getSimpleName() + "." + methodName);
        worker = t;
        t.start();
    }

    private Method findMethod(String name, Object[] args) {
        for (Method m : getClass().getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new IllegalArgumentException("no public method " + getClass().getName() + "." + name
                + " for " + args.length + " argument(s)");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = box(types[i]);
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return Character.class;
    }
}
