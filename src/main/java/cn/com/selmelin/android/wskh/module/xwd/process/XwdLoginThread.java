/*
 * Runs a login on an InterruptThread: it shows a progress message, encodes the password with
 * AxCodec and calls XwdLoginData.login, waiting for its reply. On success it posts to the UI
 * handler to start XwdWebViewActivity with the uuid, the selected tab id and the bczy_tx flag,
 * then finishes the current activity; on failure it sends the reply's note as message 5 through
 * the UI handler.
 */
package cn.com.selmelin.android.wskh.module.xwd.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.xwd.data.XwdLoginData;
import cn.com.selmelin.android.wskh.module.xwd.ui.XwdWebViewActivity;

import com.apex.codec.AxCodec;

import org.json.JSONObject;

public class XwdLoginThread extends InterruptThread{

	public XwdLoginThread(Context context) {
		super(context);
	}
	
	public void login(final String khh,final String password,final Integer checkedId){
		updateProgress(context.getString(R.string.txt_login));
		
		// Network and parse errors also come back with success false, so they take the else branch
		// with the exception message as note.
		final JSONObject result = XwdLoginData.login(khh, AxCodec.encrptPwd(password));
		if(result.optBoolean("success")){
			// bczy_tx counts as false when the reply lacks it.
			final boolean bczyTx = result.optBoolean("bczy_tx",false);
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(context,XwdWebViewActivity.class);
					intent.putExtra("uuid", result.optString("uuid"));
					intent.putExtra("checkedId",checkedId);
					intent.putExtra("bczyTx",bczyTx);
					intent.putExtra("checkedId",checkedId);
					AnimationsUtil.startAnimActivity((Activity)context, intent);
					((Activity)context).finish();
				}
			});
		}else{
			MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
		}
	}

}
