/*
 * Runs this screen's progress and binding actions. Each method calls the data layer directly,
 * waits for its JSONObject result, then reports back by posting a Runnable to uiHandler or by
 * sending text through MsgBuilder. Every result is judged by its success flag, and on failure the
 * user sees the note text. saveCgzd is the longest path: it reads bank rows from a layout, signs
 * the agreement text, submits the combined form, and closes the activity once the user confirms
 * success.
 */
package cn.com.selmelin.android.wskh.module.khjd.process;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv2;
import cn.com.selmelin.android.wskh.module.khjd.data.WskhKhjdData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCertData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCgyhData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZssqData;
import cn.com.selmelin.android.wskh.module.khlc.om.Cgyh;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WskhKhjdThread extends InterruptThread {

	public WskhKhjdThread(Context context) {
		super(context);
	}
	
	/**
	 * The query result goes to the listener whether it succeeded or failed. With a null listener
	 * the query still runs but nothing is reported.
	 */
	public void getKhxx(final String sjh, final OnEditViewListener<JSONObject> listener) {
		updateProgress("查询开户进度...");
        final JSONObject result = WskhKhjdData.getKhxx(sjh);
    	if(listener!= null){
    		uiHandler.post(new Runnable() {
				public void run() {
					listener.editView(WskhKhjdThread.this, result);
				}
    		});
    	}
	}
	
	public void loadCgzdStep(final OnEditViewListener<JSONObject> listener) {
		// The step is looked up by the configured mobile number, not by a parameter. Only a
		// successful result reaches the listener; on failure nothing is posted.
		final JSONObject result = WskhStepData.recgzdByMobile(Config.mobileNo);
    	if(result.optBoolean("success")){
    		uiHandler.post(new Runnable() {
				public void run() {
					listener.editView(WskhKhjdThread.this, result);
				}
    		});
    	}
	}
	
	@SuppressLint("SimpleDateFormat")
	public void saveCgzd(final String bdid, LinearLayout llCgyh, final AndroidSecurity cfa, final String SN, final String DN, final String gtkhh, final String zjzh, final String sj, final String xybt) {
		try {
        	JSONObject formJson = new JSONObject();
        	JSONArray cgyhArr = new JSONArray();
        	JSONArray cgxyArr = new JSONArray();
            // With no bank rows there is no signing and no request, and the else branch shows a
            // tip instead.
            if (llCgyh.getChildCount() != 0) {
            	int len = llCgyh.getChildCount();
            	for (int i = 0; i < len; i++) {
            		// Each child row holds its Cgyh model in its view tag. Row order sets the
            		// order of both arrays, so CGYHSTR[i] and CGXYSTR[i] describe the same bank.
            		Cgyh cgyh = (Cgyh) llCgyh.getChildAt(i).getTag();
            		JSONObject cgyhJsonObj = WskhCgyhData.getFormJson(cgyh);
					cgyhArr.put(cgyhJsonObj);
					
					JSONObject cgxy = new JSONObject();
					// Any bank without an agreement tag stops the whole save before the request
					// goes out, and signatures from earlier rows are dropped.
					if(cgyh.tvCgxy.getTag()==null){
						MsgBuilder.sendMsg(uiHandler, 5, cgyh.YHMC+"三方存管协议未配置，请联系客服人员。");
						return;
					}
					cgxy.put("HTXY", cgyh.tvCgxy.getTag());
					cgxy.put("XYBH", "");
					String qmlsh = "";
					// QMLSH starts empty and is overwritten with the signature record id once
					// signing succeeds.
					cgxy.put("QMLSH", qmlsh);
	        		JSONObject result = null;
	        		// Every bank signs the same xybt text, so two bank rows give two signatures of
	        		// one string.
	        		String value = xybt;
	        		if(Config.IS_USE_CERT){
	        			String sign;
		        		try{
		        			sign = WskhCertData.signMessage(cfa, SN, value, uiHandler, context);
		        		}catch(WskhCertData.CertFailException e){
		        			e.printStackTrace();
		        			// A certificate failure ends the save, and no message is sent from
		        			// here.
		        			return;
		        		}
		        		result = WskhZssqData.detachedSign(SN, DN, value, sign);
	        		}else{
	        			// Without certificates, the step counts as successful with an empty record
	        			// id.
	        			result = new JSONObject();
	        			result.put("success", true);
	        			result.put("recordid", "");
	        		}
					if(result.optBoolean("success")){
						qmlsh = result.optString("recordid");
						LogUtils.d("证书签名流水" + qmlsh);
						cgxy.put("QMLSH", qmlsh);
					} else {
						MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
						return;
					}
					cgxyArr.put(cgxy);
            	}
            	formJson.put("CGYHSTR", cgyhArr);
            	formJson.put("CGXYSTR", cgxyArr);
            	formJson.put("BDID", bdid);
            	LogUtils.d(formJson.toString());
            	final JSONObject jo = WskhKhjdData.renewCgyhzd(formJson, gtkhh, zjzh, sj);
            	if(jo.optBoolean("success")){
            		uiHandler.post(new Runnable() {
        				public void run() {
        					AlertDialogv2.Builder builder = new AlertDialogv2.Builder(context);
        					builder.setMessage(context.getString(R.string.txt_sfcgzdcg))
        					.setPositiveButton(R.string.txt_zzkhsq_s, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // This cast assumes the context is an Activity.
                                    AnimationsUtil.finishAnimActivity((Activity) context);
                                }
                            })
                            .create().show();
        				}
            		});
            	} else {
            		MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
            	}
            	
            } else {
            	MsgBuilder.sendMsg(uiHandler, 5, context.getString(R.string.txt_cgyh_tip));
            }
        } catch (JSONException e) {
        	e.printStackTrace();
            // Shows the generic save-error text with the JSON error appended in brackets.
            MsgBuilder.sendMsg(uiHandler, 5, context.getString(R.string.txt_bcyc) + "["+e.getMessage()+"]");
        }
	}
	
	public void saveShagzh(final Button btn, String khh, String gdh) {
		final JSONObject result = WskhKhjdData.renewShagzh(khh, gdh);
		// Both branches show the server's note. Success also hides the button through uiHandler,
		// so the binding cannot be sent again from it.
		if(result.optBoolean("success")){
            MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
            uiHandler.post(new Runnable() {	
				public void run() {
					btn.setVisibility(View.GONE);
				}
			});
		}else{
			MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
		}
	}
}
