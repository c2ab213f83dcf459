/*
 * Obtains and installs a client certificate for the phone number in KhlcData, then optionally
 * records it as a flow step. downloadCert polls the certificate query and requests a new
 * certificate while none is ready. It hands a ready record to download, which builds a request
 * through AndroidSecurity, downloads and imports the certificate, and advances the activity.
 * checkCertAndUpdate does nothing when the serial number is already installed; otherwise it
 * requests, queries, downloads and imports once and may save the result under step zsgl. Both
 * write the latest request reply's ID and zssqLx into Config.bdid and Config.zssqLx.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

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
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCertData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZssqData;
import cn.com.selmelin.android.wskh.module.khlc.om.KhlcData;

import org.json.JSONException;
import org.json.JSONObject;

public class WskhZssqThread
        extends InterruptThread {
    public WskhZssqThread(Context context) {
        super(context);
        setShowProgress(true);
    }

    /**
     * Polls at most six times, one second apart, and returns true only after download succeeds. i
     * counts passes and ++i > 5 ends the loop, so setting i = 5 makes the current pass the last:
     * the increment gives 6 and the loop breaks. A stop request also ends it, and so does an
     * exception, which counts as failure.
     */
    public boolean downloadCert(KhlcData data, KhlcActivity mActivity, Button btnZsaz, Button nextBtn) {
    	boolean zssaFail = true;
    	
        try {
            String note = null;
            int i = 0;
            do {
                updateProgress("查询证书中...");
                JSONObject result = WskhZssqData.queryCert(data.sjh);
                if ((result.optBoolean("success")) && (result.optJSONObject("certJson") != null)) {
                    JSONObject certJsonObject = result.optJSONObject("certJson");
                    // Config.enbaleTwzs lets a record whose STATUS is not 1 still go to download.
                    if ((certJsonObject.optInt("STATUS") == 1) || (Config.enbaleTwzs)) {
                        boolean szzsjg = download(data, certJsonObject, mActivity, btnZsaz, nextBtn);
                        if (!szzsjg) {
                            updateProgress("下载证书失败，重新下载中...");
                            // After a failed download a new certificate is requested so a later
                            // pass can query a fresh record; if that request fails, its note is
                            // kept for the final message.
                            JSONObject updateJsonResult = WskhZssqData.requestCert(mActivity.khlcData.sjh, mActivity.khlcData.userid, mActivity.khlcData.khsp);
                            if (updateJsonResult.optBoolean("success")) {
                                Config.bdid = updateJsonResult.optString("ID");
                                Config.zssqLx = updateJsonResult.optString("zssqLx", "");
                            } else {
                                note = updateJsonResult.optString("note");
                            }
                        }

                        zssaFail = szzsjg ? false : true;
                    } else {
                        // The record is not ready, so a new request is made; its ID and zssqLx are
                        // stored even when the reply did not report success.
                        JSONObject updateJsonResult = WskhZssqData.requestCert(mActivity.khlcData.sjh, mActivity.khlcData.userid, mActivity.khlcData.khsp);
                        note = updateJsonResult.optString("note");
                        Config.bdid = updateJsonResult.optString("ID");
                        Config.zssqLx = updateJsonResult.optString("zssqLx","");
                    }
                } else {
                    int status = result.optInt("status");
                    note = result.optString("note");
                    if (status == -1) {
                        i = 5;
                    }
                    //状态等于系统配置 ZSZJCODE 时重新申请证书
                    int zszjcode = Config.systemConfig.optInt("ZSZJCODE",-1);
                    // Without a ZSZJCODE entry in Config.systemConfig (default -1), the loop ends
                    // after this pass. note is cleared so only this status message appears and
                    // none after the loop.
                    if(zszjcode == -1){
                    	note = null;
                    	i = 5;
                    	MsgBuilder.sendMsg(this.uiHandler, 5, "获取证书状态失败");
                    }else{
                    	// Only a status equal to the configured ZSZJCODE triggers a new
                    	// certificate request; other statuses just wait for the next pass.
                    	if (status == zszjcode) {
                            JSONObject updateJsonResult = WskhZssqData.requestCert(mActivity.khlcData.sjh, mActivity.khlcData.userid, mActivity.khlcData.khsp);
                            Config.bdid = updateJsonResult.optString("ID");
                            Config.zssqLx = updateJsonResult.optString("zssqLx","");
                        }
                    }

                }
                // The stop check comes after the sleep, so a stop is noticed up to about one
                // second late and leaves zssaFail unchanged.
                Thread.sleep(1000);
                if (isStoped()) {
                    break;
                }
                if (++i > 5) {
                    // At the pass limit, whatever note the last failing step left is shown; an
                    // empty or null note shows nothing.
                    if ((note != null) && (!note.equals(""))) {
                        MsgBuilder.sendMsg(this.uiHandler, 5, "证书安装失败，" + note);
                    }
                    break;
                }
            } while (zssaFail);
        } catch (WskhCertData.CertFailException cfe) {
            zssaFail = true;
        } catch (Exception e) {
            LogUtils.d("证书查询异常", e);
            zssaFail = true;
        }

        return !zssaFail;
    }

    /**
     * Copies CKH, AUTHCODE (as SQM) and SN into data, generates a certificate request, then
     * downloads and imports the certificate. The result depends only on the download reply's
     * success flag; importCert's return value is only logged. A CertFailException from request
     * generation propagates to downloadCert and ends its loop.
     */
    private boolean download(KhlcData data, JSONObject certJsonObject, final KhlcActivity mActivity, final Button btnZsaz, final Button nextBtn) throws WskhCertData.CertFailException {
        data.CKH = certJsonObject.optString("CKH");
        data.SQM = certJsonObject.optString("AUTHCODE");
        data.SN = certJsonObject.optString("SN");


        updateProgress("下载证书中...");
        AndroidSecurity cfa = AndroidSecurity.getInstance(mActivity);
        String requestCer;
        try {
            requestCer = WskhCertData.getCertRequest(cfa, data.khxm, this.uiHandler, mActivity);
        } catch (WskhCertData.CertFailException e) {
            throw e;
        }
        LogUtils.d("产生证书请求：" + requestCer);
        requestCer = requestCer.replace("\r\n", "");
        JSONObject result = WskhZssqData.downCert(data.CKH, data.SQM, requestCer);
        boolean success = false;
        if (result.optBoolean("success")) {
            data.DN = result.optString("DN");
            LogUtils.d("导入证书：" + cfa.importCert(result.optString("ZSSJ")));
            // Only when both buttons are given does the UI thread hide the install button, show
            // the next button and advance the activity.
            if ((btnZsaz != null) && (nextBtn != null)) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        btnZsaz.setVisibility(View.GONE);
                        nextBtn.setVisibility(View.VISIBLE);
                        mActivity.nextStep(null);
                    }
                });
            }
            success = true;
        }

        return success;
    }

    /**
     * Returns true when the certificate is already installed, or when it was installed and either
     * isStep is false or the zsgl save succeeded. zssaFail starts true and is cleared only after a
     * successful download. The flip at the end turns it into the result: installed without isStep
     * gives !false = true, a failure gives !true = false. The already-installed branch returns the
     * untouched true.
     */
    public boolean checkCertAndUpdate(String sj, String zjlb, String zjbh, String khxm, String sn, String dn, boolean isStep, KhlcActivity mActivity) {
    	boolean zssaFail = true;
    	String note = null;
    	AndroidSecurity cfa = AndroidSecurity.getInstance(mActivity);
        // A non-null id for sn means the certificate is already present, so only DN and SN are
        // copied into khlcData and nothing is requested.
        if (cfa.getCertId(sn) != null) {
            LogUtils.d("证书已安装");

            mActivity.khlcData.DN = dn;
            mActivity.khlcData.SN = sn;
        } else {
            try {
                updateProgress("查询证书中...");
                SharedPreferences sp = mActivity.getSharedPreferences("apply", Context.MODE_PRIVATE);
                JSONObject updateJsonResult = WskhZssqData.requestCert(mActivity.khlcData.sjh, mActivity.khlcData.userid, mActivity.khlcData.khsp);
                // Waits five seconds after the request before querying, blocking this worker
                // thread.
                Thread.sleep(5000);
                if (updateJsonResult.optBoolean("success")) {
                    String bdid = updateJsonResult.optString("ID");
                    Config.bdid = bdid;
                    Config.zssqLx = "";
                    Config.zssqLx = updateJsonResult.optString("zssqLx","");
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(InjectApplication.getApplication());
                    // The new ID is kept in Config and committed synchronously under BDID to both
                    // the default preferences and the apply preferences.
                    sharedPreferences.edit().putString("BDID", bdid).commit();
                    sp.edit().putString("BDID", bdid).commit();
                    // The query uses the sj argument, while the request above used khlcData.sjh.
                    JSONObject dnResult = WskhZssqData.queryCert(sj);
                    if (dnResult.optBoolean("success") && dnResult.optJSONObject("certJson") != null) {
                        JSONObject certJsonObject = dnResult.optJSONObject("certJson");
                        int STATUS = certJsonObject.optInt("STATUS");
                        if (STATUS == 1) {
                            String requestCer;
                            try {
                                requestCer = WskhCertData.getCertRequest(cfa, khxm, this.uiHandler, mActivity);
                            } catch (WskhCertData.CertFailException e) {
                                e.printStackTrace();
                                // A failed request generation returns false at once, skipping the
                                // failure message and the step save.
                                return false;
                            }
                            LogUtils.d("产生证书请求：" + requestCer);
                            requestCer = requestCer.replace("\r\n", "");
                            updateProgress("下载证书中...");
                            JSONObject result = WskhZssqData.downCert(certJsonObject.optString("CKH"), certJsonObject.optString("AUTHCODE"), requestCer);
                            if (result.optBoolean("success")) {
                                LogUtils.d("导入证书：" + cfa.importCert(result.optString("ZSSJ")));
                                mActivity.khlcData.DN = result.optString("DN");
                                mActivity.khlcData.SN = certJsonObject.optString("SN");
                                // CKH and SQM prefer the download reply's values and fall back to
                                // the queried record's.
                                mActivity.khlcData.CKH = result.optString("CKH", certJsonObject.optString("CKH"));
                                mActivity.khlcData.SQM = result.optString("AUTHCODE", certJsonObject.optString("AUTHCODE"));
                                zssaFail = false;
                            }
                        } else {
                            note = dnResult.optString("note");
                        }
                    } else {
                        // Statuses -1 to -4 map to fixed reasons; 0 and any other value use the
                        // server note.
                        int status = dnResult.optInt("status");
                        if (status == -1) {
                        	note = "未查询到证书申请记录";
                        } else if (status == -2) {
                        	note = "证书查询异常status=-2";
                        } else if (status == -3) {
                        	note = "对应证书申请流水未审核";
                        } else if (status == -4) {
                        	note = "对应证书申请流水审核不通过";
                        } else if (status == 0) {
                        	note = dnResult.optString("note");
                        } else {
                        	note = dnResult.optString("note");
                        }
                    }
                } else {
                    note = updateJsonResult.optString("note");
                }
                // A failed download leaves note null, so that case shows no message but still
                // returns false.
                if ((note != null) && (!note.equals(""))) {
                    MsgBuilder.sendMsg(this.uiHandler, 5, "证书安装失败,请联系客服人员\n[原因:" + note + "]");
                }
            } catch (Exception e) {
                // Exceptions are only logged and zssaFail keeps its value, so any error before the
                // download succeeds yields false.
                LogUtils.d("证书查询异常", e);
            }
            if ((isStep) && (!zssaFail)) {
                JSONObject formJson = new JSONObject();
                boolean saveSuccess;
                try {
                    formJson.put("DN", mActivity.khlcData.DN);
                    formJson.put("SN", mActivity.khlcData.SN);
                    formJson.put("CKH", mActivity.khlcData.CKH);
                    formJson.put("SQM", mActivity.khlcData.SQM);

                    // Saves DN, SN, CKH and SQM under step zsgl for sj. The method then returns
                    // the save result, and a failed save reports the server note.
                    JSONObject updateResult = WskhStepData.saveStepData("zsgl", formJson, sj);
                    if (updateResult.optBoolean("success")) {
                        saveSuccess = true;
                    } else {
                        saveSuccess = false;
                        MsgBuilder.sendMsg(this.uiHandler, 5, updateResult.optString("note"));
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                return saveSuccess;
            } else {
            	zssaFail = !zssaFail;
            }
        }

        return zssaFail;
    }
}
