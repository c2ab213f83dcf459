// Stands in for the maker's library class BaseV4Activity.
package cn.com.selmelin.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;

import java.lang.reflect.Field;

/**
 * A support-v4 FragmentActivity that fills its @InjectView fields after setContentView and shows
 * the MsgBuilder messages sent to it, with the dialogs its subclass constructs.
 */
public class BaseV4Activity extends FragmentActivity {
    private ProgressDialog progressDialog;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injectViews(this, BaseV4Activity.class, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injectViews(this, BaseV4Activity.class, getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injectViews(this, BaseV4Activity.class, getWindow().getDecorView());
    }

    protected ProgressDialog constructProgressDialog() {
        return new ProgressDialog(this);
    }

    protected AlertDialog constructAlertDialog() {
        return new AlertDialog.Builder(this).create();
    }

    /** Closes the screen (layouts bind it with android:onClick="back"). */
    public void back(View v) {
        finish();
    }

    /** Shows a MsgBuilder message (see MsgBuilder for the codes); main thread only. */
    public void showMsg(Message msg) {
        String text = (String) msg.obj;
        switch (msg.what) {
        case 1:
            if (progressDialog == null) {
                progressDialog = constructProgressDialog();
            }
            progressDialog.setMessage(text);
            progressDialog.setCancelable(msg.arg1 != MsgBuilder.NOT_CANCELABLE);
            if (!progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
            break;
        case 2:
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            break;
        case 8:
            if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
                progressDialog.show();
            }
            break;
        case 3:
        case 4:
        case 18:
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            break;
        case 5:
            if (!isFinishing()) {
                AlertDialog dialog = constructAlertDialog();
                dialog.setMessage(text);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                });
                dialog.show();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Fills the @InjectView fields of target's class and its superclasses below stop with the
     * views of root.
     */
    static void injectViews(Object target, Class<?> stop, View root) {
        for (Class<?> c = target.getClass(); c != null && c != stop; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                InjectView iv = f.getAnnotation(InjectView.class);
                if (iv == null) {
                    continue;
                }
                View v = root.findViewById(iv.value());
                try {
                    f.setAccessible(true);
                    f.set(target, v);
                } catch (Exception e) {
                    throw new RuntimeException("@InjectView " + c.getName() + "." + f.getName()
                            + ": view " + (v == null ? "null" : v.getClass().getName()), e);
                }
            }
        }
    }
}
