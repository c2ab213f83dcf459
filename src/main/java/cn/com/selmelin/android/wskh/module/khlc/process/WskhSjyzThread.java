/*
 * Sends and checks a verification code for a phone number, called from a worker thread. Both
 * getYzm overloads share one failure path. A reply without success becomes an Exception carrying
 * the note, so the catch block interrupts the caller's button thread, restores the buttons and
 * reports the text as a type 5 message. checkYzm either opens KhjdActivity with the whole reply or
 * reports why it cannot.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khjd.ui.KhjdActivity;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhSjyzData;

import org.json.JSONObject;

public class WskhSjyzThread extends InterruptThread {
    public WskhSjyzThread(Context context) {
        super(context);
    }

    public void getYzm(String sjh, final EditText etYzm, final InterruptThread yzmBtnThread, final Button btn) {
        try {
            JsonHttpResponse response = WskhSjyzData.getYzm(sjh);
            final JSONObject jo = response.getJsonObject();
            // On success the returned yzm value is also written into the input field, and the type
            // 4 notice is sent from inside the same UI runnable.
            if (jo.optBoolean("success")) {
                this.uiHandler.post(new Runnable() {
                    public void run() {
                        MsgBuilder.sendMsg(WskhSjyzThread.this.uiHandler, 4, WskhSjyzThread.this.context.getString(R.string.txt_yzmfs));
                        etYzm.setText(jo.optString("yzm"));
                    }
                });
            } else {
                // Throwing here sends server failures through the same catch as network or parsing
                // errors, so both get identical button recovery.
                throw new Exception(jo.optString("note"));
            }
        } catch (Exception e) {
            yzmBtnThread.interrupt();
            this.uiHandler.post(new Runnable() {
                public void run() {
                    btn.setEnabled(true);
                    btn.setText(R.string.txt_cxhqyzm);
                }
            });
            MsgBuilder.sendMsg(this.uiHandler, 5, e.getMessage());
        }
    }

    public void getYzm(String sjh, final EditText etYzm, final String dxlx, final InterruptThread yzmBtnThread, final Button btn, final Button btnYyyzm) {
        try {
            // Both buttons are disabled before the request so neither can be tapped while it is in
            // flight; the success path leaves them disabled.
            uiHandler.post(new Runnable() {
                public void run() {
                    btn.setEnabled(false);
                    btnYyyzm.setEnabled(false);
                }
            });
            JsonHttpResponse response = WskhSjyzData.getYzm(sjh, dxlx);
            final JSONObject jo = response.getJsonObject();
            if (jo.optBoolean("success")) {
                this.uiHandler.post(new Runnable() {
                    public void run() {
                        // dxlx "0" picks the txt_yzmfs notice; any other value, including null,
                        // picks txt_yyyzmfs.
                        if ("0".equals(dxlx))
                            MsgBuilder.sendMsg(WskhSjyzThread.this.uiHandler, 4, WskhSjyzThread.this.context.getString(R.string.txt_yzmfs));
                        else
                            MsgBuilder.sendMsg(WskhSjyzThread.this.uiHandler, 4, WskhSjyzThread.this.context.getString(R.string.txt_yyyzmfs));

                        etYzm.setText(jo.optString("yzm"));
                    }
                });
            } else {
                throw new Exception(jo.optString("note"));
            }
        } catch (Exception e) {
            yzmBtnThread.interrupt();
            uiHandler.post(new Runnable() {
                public void run() {
                    btn.setEnabled(true);
                    btn.setText("获取验证码");
                    // The second button is restored only when Config.IS_SMSCODE_CLICKED is set;
                    // otherwise it stays disabled after a failure.
                    if (Config.IS_SMSCODE_CLICKED) {
                        btnYyyzm.setEnabled(true);
                        btnYyyzm.setText("语音验证码");
                    }
                }
            });
            MsgBuilder.sendMsg(this.uiHandler, 5, e.getMessage());
        }
    }

    public void checkYzm(String sjh, String yzm) {
        // This call sits outside the try, so any exception it throws reaches the caller instead of
        // becoming a message.
        JsonHttpResponse result = WskhSjyzData.checkYzm(sjh, yzm);
        try {
            JSONObject jo = result.getJsonObject();
            if (jo.optBoolean("success")) {
                // Success alone is not enough: without a khbdInfo key the user is told there is no
                // application, and KhjdActivity receives the entire reply as the khdata string
                // extra.
                if (jo.has("khbdInfo")) {
                    Intent intent = new Intent(context, KhjdActivity.class);
                    intent.putExtra("khdata", jo.toString());
                    context.startActivity(intent);
                } else {
                    MsgBuilder.sendMsg(uiHandler, 5, "无开户申请");
                }
            } else {
                MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
            }
        } catch (Exception e) {
            MsgBuilder.sendMsg(uiHandler, 5, e.getLocalizedMessage());
        }
    }
}
