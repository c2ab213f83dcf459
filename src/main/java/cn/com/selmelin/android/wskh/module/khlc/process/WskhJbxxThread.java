/*
 * Runs two worker-thread tasks. loadHtxy fetches an agreement by id and posts a dialog showing its
 * XYNR HTML under the XYBT title. getOcrData fetches recognised identity fields for the phone
 * number held in the activity's khlcData. On success it copies the fields into khlcData before
 * posting the listener, so the listener sees the updated data. On failure it sends the server's
 * note to the activity as a type 5 message and never calls the listener.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.widget.dialog.CustomDialog;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhJbxxData;

import org.json.JSONObject;

public class WskhJbxxThread extends InterruptThread {

    public WskhJbxxThread(Context context) {
        super(context);
    }

    public void loadHtxy(String id, View tvKhxz) {
        updateProgress(context.getString(R.string.txt_pre_tip));

        final JSONObject result = WskhJbxxData.loadHtxy(id);
        this.uiHandler.post(new Runnable() {
            public void run() {
                CustomDialog htDialog = new CustomDialog(WskhJbxxThread.this.context, R.layout.html_layout, new CustomDialog.DialogCreateListener() {
                    public void onCreate(LinearLayout contentRootView) {
                        WebView wv = contentRootView.findViewById(R.id.html_view);
                        // With a null base URL the WebView uses about:blank, so relative links and
                        // images inside the HTML have nothing to resolve against; zoom is enabled
                        // so the text can be scaled.
                        wv.loadDataWithBaseURL(null, result.optString("XYNR"), "text/html", "UTF-8", null);
                        wv.getSettings().setBuiltInZoomControls(true);
                        wv.getSettings().setSupportZoom(true);
                    }
                });
                htDialog.setSizePercent(1.0F, 0.8F);
                htDialog.setTitleText(result.optString("XYBT"));
                htDialog.setTitleIcon(R.drawable.text_icon);
                htDialog.show();
            }
        });
    }

    public void getOcrData(KhlcActivity mActivity, final OnEditViewListener<JSONObject> listener) {
        updateProgress(context.getString(R.string.txt_txsb));

        final JSONObject result = WskhJbxxData.getOcrData(mActivity.khlcData.sjh);
        // Every field below uses optString, so a missing key overwrites the earlier khlcData value
        // with an empty string rather than keeping it.
        if (result.optBoolean("success")) {
            mActivity.khlcData.khxm = result.optString("KHXM");
            mActivity.khlcData.zjbh = result.optString("ZJBH");
            mActivity.khlcData.zjdz = result.optString("ZJDZ");
            mActivity.khlcData.xb = result.optString("XB");
            mActivity.khlcData.zjyxq = result.optString("ZJYXQ");
            mActivity.khlcData.yzbm = result.optString("YZBM");
            mActivity.khlcData.csrq = result.optString("CSRQ");
            mActivity.khlcData.zjfzjg = result.optString("ZJFZJG");
            mActivity.khlcData.mzdm = result.optString("MZDM");

            // Posted only after all writes to khlcData, so the UI-thread listener reads the
            // complete set; null is passed as the data argument.
            this.uiHandler.post(new Runnable() {
                public void run() {
                    listener.editView(WskhJbxxThread.this, null);
                }
            });
        } else {
            MsgBuilder.sendMsg(mActivity, 5, result.optString("note"));
        }
    }
}
