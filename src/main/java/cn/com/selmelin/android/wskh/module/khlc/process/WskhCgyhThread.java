/*
 * Fetches an agreement record for the given code on the worker thread, then shows its HTML in a
 * dialog on the UI thread. The fetch finishes before anything is posted, so the posted runnable
 * only reads the captured result. XYNR supplies the body, XYBT the title, and ID is written to the
 * text view's tag.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.widget.dialog.CustomDialog;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCgyhData;
import cn.com.selmelin.android.wskh.module.khlc.om.Cgyh;

import org.json.JSONObject;

public class WskhCgyhThread extends InterruptThread {
    public WskhCgyhThread(Context context) {
        super(context);
    }

    public void loadCgxy(String yhdm, final TextView tvCgxy, final Cgyh cgyh) {
        updateProgress("加载银行三方存管协议...");
        // Runs on the calling thread and completes before the dialog is posted, so the final
        // result is fully populated when the runnable reads it.
        final JSONObject result = WskhCgyhData.loadCgxy(yhdm);
        this.uiHandler.post(new Runnable() {
            public void run() {
                CustomDialog htDialog = new CustomDialog(WskhCgyhThread.this.context, R.layout.html_layout, new CustomDialog.DialogCreateListener() {
                    public void onCreate(LinearLayout contentRootView) {
                        WebView wv = contentRootView.findViewById(R.id.html_view);
                        wv.loadDataWithBaseURL(null, result.optString("XYNR"), "text/html", "UTF-8", null);
                        wv.getSettings().setBuiltInZoomControls(true);
                        wv.getSettings().setSupportZoom(true);
                    }
                });
                htDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The tag is set on dismiss rather than on show, so it carries the ID only
                        // after the user has closed the dialog; optString gives an empty string if
                        // ID is absent.
                        tvCgxy.setTag(result.optString("ID"));
                    }
                });
                htDialog.setSizePercent(1.0F, 0.8F);
                htDialog.setTitleText(result.optString("XYBT"));
                htDialog.setTitleIcon(R.drawable.text_icon);
                htDialog.show();
            }
        });
    }
}
