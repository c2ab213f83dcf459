/*
 * Obtains and installs the customer's digital certificate for the account-opening flow, doing its
 * network calls on an InterruptThread that reports through updateProgress and uiHandler.
 * downloadCert polls queryCert and files a requestCert when no usable record exists. It hands a
 * usable record to download, which builds a request with WskhCertData, fetches the certificate
 * with downCert, imports it into AndroidSecurity and advances the activity. checkCertAndUpdate is
 * a single-pass variant, called by the login step, that can also save the result as the zsgl step
 * data. Both methods store the latest request ID and type in Config.bdid and Config.zssqLx.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.process;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCertData;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkActivity;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkStepData;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkZsglData;
import cn.com.selmelin.android.wskh.module.zkkhlc.om.GdzklcData;

import org.json.JSONException;
import org.json.JSONObject;

public class GdzkZsglThread extends InterruptThread {

	public GdzkZsglThread(Context cx) {
		super(cx);
	}
	
	/**
	 * Returns true only when download succeeds; CertFailException and any other exception both end
	 * the loop with false.
	 */
	public boolean downloadCert(GdzklcData gdzklcData, final GdzkActivity mActivity, final Button btnZsaz, final Button nextBtn){
		boolean fail = true;
		try {			
			// count caps the polling: it rises once per pass, and the loop stops once it exceeds
			// 5, so there are at most six queries, each followed by a one-second pause.
			int count = 0;
			String note = null;
			do {
				
				updateProgress("查询证书中...");
				JSONObject json = GdzkZsglData.queryCert(Config.gdzkKhh);
				
				if(json.optBoolean("success") && json.optJSONObject("certJson") != null){
					JSONObject certJson = json.optJSONObject("certJson");
					// A record with STATUS 1 is downloaded; with Config.enbaleTwzs set, a returned
					// record is tried whatever its status.
					if(certJson.optInt("STATUS")==1 ||Config.enbaleTwzs){
						boolean success = download(gdzklcData, certJson, mActivity,btnZsaz,nextBtn);
						if(!success){
							updateProgress("下载证书失败，重新下载中...");
							// A failed download files a fresh request so the next pass can query a
							// new record; only a refused request leaves a note for the final
							// message.
							JSONObject uploadJsonObject = GdzkZsglData.requestCert(Config.gdzkKhh, mActivity.gdzklcData.userid, mActivity.gdzklcData.khsp);
							if(uploadJsonObject.optBoolean("success")){
								Config.bdid = uploadJsonObject.optString("ID");
								Config.zssqLx = uploadJsonObject.optString("zssqLx", "");
							}else{
								note = uploadJsonObject.optString("note");
							}
						}
						
						if(success){
							fail = false;
						}else{
							fail = true;
						}
					}else{
 						// Any status other than 1, with the flag off, files a request and keeps
 						// polling; its note is shown if the passes run out.
 						JSONObject uploadJsonObject = GdzkZsglData.requestCert(Config.gdzkKhh, mActivity.gdzklcData.userid, mActivity.gdzklcData.khsp);
 						note = uploadJsonObject.optString("note");
 						Config.bdid = uploadJsonObject.optString("ID");
 						Config.zssqLx = uploadJsonObject.optString("zssqLx", "");
					}
				}else{					
					
					int status = json.optInt("status");
					note = json.optString("note");				

					if(status==-1){
						count=5;
					}
					
					// Config.gdzkZsCode comes from ZSZJCODE at login and is -1 when that field was
					// absent. In that case the user is told the status could not be read, and note
					// is cleared so no second message follows.
					if(Config.gdzkZsCode==-1){
						MsgBuilder.sendMsg(uiHandler, 5, "获取证书状态失败");
						count = 5;
						note=null;
					}else if(status==Config.gdzkZsCode){
						//需要发起申请请求
						JSONObject uploadJsonObject = GdzkZsglData.requestCert(Config.gdzkKhh, mActivity.gdzklcData.userid, mActivity.gdzklcData.khsp);
						// The ID and type of the request just filed replace those held in Config.
						Config.bdid = uploadJsonObject.optString("ID");
						Config.zssqLx = uploadJsonObject.optString("zssqLx", "");
						
					}
				}
				
				Thread.sleep(1000);
				
				// Checked after the pause, so a stopped thread leaves without counting this pass
				// or showing a message.
				if(isStoped()){
					break;
				}
				
				count++;
				// Example: with no early exit, passes run at count 0 to 5; after the sixth, count
				// becomes 6 and the note, if any, is shown.
				if(count>5){					
					if(!TextUtils.isEmpty(note))
						MsgBuilder.sendMsg(uiHandler, 5, "证书安装失败，" + note);
					break;
				}
				
			} while (fail);
		} catch (WskhCertData.CertFailException e) {
			fail = true;
		} catch (Exception e) {
			LogUtils.d("证书查询异常", e);
			fail = true;
		}
		return !fail;
	}
	
	/**
	 * Copies CKH, AUTHCODE (as SQM) and SN into gdzklcData before any network call, so they are
	 * set even when the download fails. Returns false when downCert reports no success; a failed
	 * request generation surfaces as CertFailException.
	 */
	private boolean download(final GdzklcData gdzklcData, final JSONObject certJson, final GdzkActivity mActivity, final Button btnZsaz, final Button nextBtn) throws WskhCertData.CertFailException{
		
		gdzklcData.CKH = certJson.optString("CKH");
		gdzklcData.SQM = certJson.optString("AUTHCODE");
		gdzklcData.SN = certJson.optString("SN");
		
		updateProgress("下载证书中...");
		
		//证书初始化
		AndroidSecurity security = AndroidSecurity.getInstance(mActivity);
		
		String requestCer = null;
		
		try {
			requestCer = WskhCertData.getCertRequest(security, gdzklcData.khxm, uiHandler, mActivity);
		} catch (WskhCertData.CertFailException e1) {
			throw e1;
		}
	    LogUtils.d("产生证书请求：" + requestCer);
	    // Line breaks are removed so the request is sent as a single Base64 line.
	    requestCer = requestCer.replace("\r\n", "");
		JSONObject downLoadJson = GdzkZsglData.downCert(gdzklcData.CKH, gdzklcData.SQM, requestCer);
		if(downLoadJson.optBoolean("success")){
			gdzklcData.DN = downLoadJson.optString("DN");
			// The certificate in ZSSJ is imported into the device store; the import result is only
			// logged.
			LogUtils.d("导入证书：" + security.importCert(downLoadJson.optString("ZSSJ")));
			// The UI change is posted to uiHandler because this runs off the main thread; if
			// either button is null, the certificate is still installed but the flow is not
			// advanced here.
			if(btnZsaz!=null && nextBtn!=null){
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						btnZsaz.setVisibility(View.GONE);
						nextBtn.setVisibility(View.VISIBLE);
						mActivity.nextStep(null);
					}
				});
			}
			return true;
		}else{
			return false;
		}
	}

	/**
	 * @param upload 是否需要更新数据
	 */
	public boolean checkCertAndUpdate(String zjlb, String zjbh,
			String khxm, String sn, String dn, boolean upload,
			final GdzkActivity mActivity) {
		// Returns true when a certificate with serial sn is already installed, or when one is
		// requested, downloaded and imported; with upload set, success also needs saveStepData to
		// accept it.
		boolean fail = true;
		String note = null;
		AndroidSecurity security = AndroidSecurity.getInstance(mActivity);
		// Already installed: dn and sn are adopted without a server call, and the upload block is
		// bypassed.
		if(security.getCertId(sn) != null){
			LogUtils.d("证书已安装");
			mActivity.gdzklcData.DN = dn;
			mActivity.gdzklcData.SN = sn;
			fail = false;
		}else{
			try {
				updateProgress("查询证书中...");
				
				SharedPreferences sp = mActivity.getSharedPreferences("applyGdzk", Context.MODE_PRIVATE);
				JSONObject requestJsonObject = GdzkZsglData.requestCert(Config.gdzkKhh, mActivity.gdzklcData.userid, mActivity.gdzklcData.khsp);
				Thread.sleep(5000);
				if(requestJsonObject.optBoolean("success")){
					String bdid = requestJsonObject.optString("ID");
					Config.bdid = bdid;
					Config.zssqLx = "";
					Config.zssqLx = requestJsonObject.optString("zssqLx", "");
					
	    			// The request ID is written with commit to both the default preferences and
	    			// the applyGdzk file.
	    			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InjectApplication.getApplication());  
	    			sharedPreferences.edit().putString("BDID", bdid).commit();
	    			sp.edit().putString("BDID", bdid).commit();
	    			
						JSONObject json = GdzkZsglData.queryCert(Config.gdzkKhh);
					
						if(json.optBoolean("success") && json.optJSONObject("certJson") != null){
							JSONObject certJson = json.optJSONObject("certJson");
							int STATUS = certJson.optInt("STATUS");
							if(STATUS==1){
									
								String requestCer = null;
								try {
									requestCer = WskhCertData.getCertRequest(security, khxm, uiHandler, mActivity);
								} catch (WskhCertData.CertFailException e1) {
									e1.printStackTrace();
									// A generation failure returns at once, skipping both the
									// failure message and the upload.
									return false;
								}
								LogUtils.d("产生证书请求：" + requestCer);
								requestCer = requestCer.replace("\r\n", "");

								updateProgress("下载证书中...");
								JSONObject downLoadJson = GdzkZsglData.downCert(certJson.optString("CKH"), certJson.optString("AUTHCODE"), requestCer);
								
								if(downLoadJson.optBoolean("success")){
									
									
									LogUtils.d("导入证书：" + security.importCert(downLoadJson
											.optString("ZSSJ")));
									
									mActivity.gdzklcData.DN = downLoadJson.optString("DN");
									mActivity.gdzklcData.SN = certJson.optString("SN");	
									// CKH and SQM prefer the download reply's values and fall back
									// to the query record's values.
									mActivity.gdzklcData.CKH = downLoadJson.optString("CKH", certJson.optString("CKH"));
									mActivity.gdzklcData.SQM = downLoadJson.optString("AUTHCODE", certJson.optString("AUTHCODE"));
									
									fail = false;
								}
								
							}else{
								note = json.optString("note");
							}
						}else{
							int status = json.optInt("status");
							if (status == -1) {
								note = "未查询到证书申请记录";
							} else if (status == -2) {
								note = "证书查询异常status=-2";
							} else if (status == -3) {
								note = "对应证书申请流水未审核";
							} else if (status == -4) {
								note = "对应证书申请流水审核不通过";
							} else if (status == 0) {
								note = json.optString("note");
							} else {
								note = json.optString("note");
							}
						}
				}else{
					note = requestJsonObject.optString("note");
				}
			
				// Only a non-empty note produces a message, so a STATUS 1 record whose download
				// fails returns false without one.
				if(!TextUtils.isEmpty(note))
					MsgBuilder.sendMsg(uiHandler, 5, "证书安装失败,请联系客服人员\n[原因:" + note +"]");
				
		    } catch (Exception e) {
			    LogUtils.d("证书查询异常", e);
			    MsgBuilder.sendMsg(uiHandler, 5, "");
		    }
			
			// The upload sends DN, SN, CKH and SQM as the zsgl form; the result follows the
			// server's success flag, and a refusal shows its note.
			if(upload && !fail){
				JSONObject formJson = new JSONObject();			
				try {
					formJson.put("DN", mActivity.gdzklcData.DN);
					formJson.put("SN", mActivity.gdzklcData.SN);
					formJson.put("CKH", mActivity.gdzklcData.CKH);
					formJson.put("SQM", mActivity.gdzklcData.SQM);
					JSONObject json = GdzkStepData.saveStepData("zsgl", formJson, Config.gdzkKhh);
					if (json.optBoolean("success")) {
						return true;
					} else {
						MsgBuilder.sendMsg(uiHandler, 5, json.optString("note"));
						return false;
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}else{
				return !fail;
			}
		}
		
		return !fail;
	}

}
