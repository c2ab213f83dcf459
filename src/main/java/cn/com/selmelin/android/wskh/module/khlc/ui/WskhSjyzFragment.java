/*
 * Phone verification step: the user enters a phone number, requests a code and types it in. The
 * request button starts a 60-second countdown thread and a WskhSjyzThread that asks for the code;
 * editing the number stops the countdown and resets the button labels. dataSave checks the code
 * with the server, clears and then refills the session values in Config, and then takes one of two
 * paths. An existing customer goes to KhjdActivity after an optional certificate check. Otherwise
 * the saved application is reloaded and the flow jumps to its current step. True is returned only
 * when the server names no current step.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khjd.ui.KhjdActivity;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhSjyzData;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhSjyzThread;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhZssqThread;

import org.json.JSONObject;

/**
 * 手机验证页
 */
public class WskhSjyzFragment extends WskhBaseFragment {

	@InjectView(R.id.et_sjh) EditText etSjh;
	@InjectView(R.id.et_yzm) EditText etYzm;
	@InjectView(R.id.btn_yzm) Button btnYzm;
	@InjectView(R.id.btn_yyyzm) Button btnYyyzm;
	/**
	 * Preferences file "temp"; key "sj" holds the last phone number that passed verification and
	 * is used to prefill etSjh.
	 */
	SharedPreferences sp;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wskh_khlc_sjyz_fragment, null, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initFirstStep();
		btnYyyzm.setVisibility(View.GONE);
		btnYzm.setOnClickListener(yzmBtnClickListener);
		// The button starts disabled; setText on etSjh fires the text watcher, so a prefilled
		// number enables it again.
		btnYzm.setEnabled(false);
		etSjh.addTextChangedListener(sjhTextChangeListener);
		IntentFilter filter = new IntentFilter();  
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");  
		filter.setPriority(Integer.MAX_VALUE);
		sp = mActivity.getSharedPreferences("temp", Context.MODE_PRIVATE);
		etSjh.setText(sp.getString("sj", ""));
		
		// BDID comes from the default preferences, "-1" when it has never been stored.
		Config.bdid  = PreferenceManager.getDefaultSharedPreferences(InjectApplication.getApplication()).getString("BDID", "-1");
		SharedPreferences sp = mActivity.getSharedPreferences("temp", Context.MODE_PRIVATE);
		etSjh.setText(sp.getString("sj", ""));
	}
	@Override
	public boolean validation() {
		// Only presence is checked here; the format of the number and the code is left to the
		// server.
		ValidationResult vResult = SimpleValidation.validation(etSjh, true, getString(R.string.txt_sjh), SimpleValidationType.REQUIRED);
		vResult.merge(SimpleValidation.validation(etYzm, true, getString(R.string.txt_yzm), SimpleValidationType.REQUIRED));
		return vResult.success;
	}
	
	@Override
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
		//验证手机验证码
		thread.updateProgress(getString(R.string.txt_jyyzm));
		// Blocking server call; its JSON holds success, note, actionid, configLoadResult, khbdinfo
		// and an object keyed by the phone number.
		JsonHttpResponse result = WskhSjyzData.checkYzm(etSjh.getText().toString() , etYzm.getText().toString());
		try{
			// Session values are cleared before parsing, so a failed check leaves nothing from an
			// earlier attempt in Config.
			Config.actionId = "";
			Config.mobileNo = "";
			Config.systemConfig = null;
			JSONObject jo = result.getJsonObject();
			if(jo.optBoolean("success")){
				sp.edit().putString("sj", etSjh.getText().toString()).commit();
				Config.actionId = jo.optString("actionid");//设置当前会话actionid
				Config.mobileNo = etSjh.getText().toString();//设置当前操作手机号
				Config.systemConfig = jo.optJSONObject("configLoadResult");
				if(Config.systemConfig!=null){
					// CERTSKIP true turns certificates off; if configLoadResult is absent,
					// IS_USE_CERT keeps whatever value it already had.
					Config.IS_USE_CERT = !Config.systemConfig.optBoolean("CERTSKIP", false); //是否使用证书
				}
				if(jo.optJSONObject("khbdinfo")!=null){//客户已开户
					JSONObject khbdinfo = jo.optJSONObject("khbdinfo");
					if(Config.IS_USE_CERT){
						// The certificate check uses the customer details from khbdinfo; a false
						// result ends dataSave with false and no message is posted from here.
						boolean zsazjg = new WskhZssqThread(mActivity).checkCertAndUpdate(khbdinfo.optString("SJ"), khbdinfo.optString("ZJLB"), khbdinfo.optString("ZJBH"), khbdinfo.optString("KHXM"), khbdinfo.optString("SN"), khbdinfo.optString("DN"), false, mActivity);
						if(!zsazjg){
							return false;
						}
					}
					// DN and SN passed on come from mActivity.khlcData, not from khbdinfo;
					// finishing the activity takes this flow off the back stack.
					Intent intent = new Intent(mActivity, KhjdActivity.class);
					intent.putExtra("DN", mActivity.khlcData.DN);
					intent.putExtra("SN", mActivity.khlcData.SN);
					intent.putExtra("sj", etSjh.getText().toString());
					AnimationsUtil.startAnimActivity(mActivity,intent);
					mActivity.finish();
				}else{//客户未开户， 展示后续步骤
					JSONObject data = jo.optJSONObject(etSjh.getText().toString());
					// stepData refills every step's form for this number before any jump is made.
					mActivity.reNewStepData(data.optJSONObject("stepData"), etSjh.getText().toString());//重新填充表单
					if(Config.IS_USE_CERT){
						boolean isCert = false;
						String currentStepName = data.optString("currentStep");
						if(!TextUtils.isEmpty(currentStepName)){
							int len = mActivity.stepManager.stepNames.length; 
							for(int i=0;i<len;i++){
								// A current step at index 5 or later in stepNames needs a new
								// certificate; an index from 0 to 4 does not.
								if(mActivity.stepManager.stepNames[i].equals(currentStepName)&&i>4){//当前步骤序号大于4时，需要重新申请证书
									isCert = true;
								}
							}
						}
						// A non-empty DN in khlcData also forces the certificate check, whatever
						// the current step is.
						boolean isNeedcert = !TextUtils.isEmpty(mActivity.khlcData.DN)||(Config.IS_USE_CERT&&isCert);//已有DN或当前步骤靠后时，需要重新申请证书
						if(isNeedcert&&Config.IS_USE_CERT){//进行证书申请操作
							boolean zsazjg = new WskhZssqThread(mActivity).checkCertAndUpdate(mActivity.khlcData.sjh, "0", mActivity.khlcData.zjbh, mActivity.khlcData.khxm, mActivity.khlcData.SN, mActivity.khlcData.DN, true, mActivity);
							if(!zsazjg){
								return false;
							}
						}
					}
					//跳转到当前步骤
					if(!TextUtils.isEmpty(data.optString("currentStep"))){
						// goStep performs the jump itself, and the method then returns false so
						// the flow does not also move forward one step.
						mActivity.goStep(data.optString("currentStep"));
					}else{
						// With no saved current step, true lets the flow advance to the next step
						// as usual.
						return true;
					}
				}
			}else{
				// A failure flag becomes an exception so the server's note reaches the user by the
				// same code 5 message as other errors.
				throw new Exception(jo.optString("note"));
			}
		}catch(Exception e){
			MsgBuilder.sendMsg(uiHandler, 5, e.getMessage());
		}
		// Failures and self-navigating paths both end here and keep the flow on this page.
		return false;//返回页面不变
	}
	
	@Override
	public void dataInitialize(JSONObject initData) {}
	@Override
	public void loadStepData(JSONObject stepData) {}

	@Override
	public void onDestroyView() {
		if(yzmBtnThread != null){
			yzmBtnThread.interrupt();
		}
		// The flag is reset so a recreated view does not start in the "clicked" state.
		Config.IS_SMSCODE_CLICKED = false;
		super.onDestroyView();
	}
	
	@Override
	public void hided() {
		// Only the countdown is stopped; labels are restored by the thread's final post.
		if(yzmBtnThread != null){
			yzmBtnThread.interrupt();
		}
	}
	
	/**
	 * At most one countdown is live, because every click and every edit of the number interrupts
	 * the previous one first.
	 */
	private InterruptThread yzmBtnThread;
	
	private View.OnClickListener yzmBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(yzmBtnThread != null){
				yzmBtnThread.interrupt();
			}
			yzmBtnThread = new YzmBtnChangeThread(mActivity);
			// The array matches changeYzmBtn's parameters: the clicked button, 60 seconds, its
			// label and type "0".
			yzmBtnThread.execute("changeYzmBtn", new Object[]{v, 60,"获取验证码","0"});
			WskhSjyzThread thread = new WskhSjyzThread(getActivity());
			thread.execute("getYzm", new Object[]{etSjh.getText().toString(), etYzm, yzmBtnThread, btnYzm});//获取短信验证码
		}
	};
	
	private View.OnClickListener yyyzmBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(yzmBtnThread != null){
				yzmBtnThread.interrupt();
			}
			yzmBtnThread = new YzmBtnChangeThread(mActivity);
			// Same countdown as the SMS button, with the voice label and type "1"; the fetch call
			// also gets "1" and both buttons.
			yzmBtnThread.execute("changeYzmBtn", new Object[]{v, 60,"语音验证码","1"});
			WskhSjyzThread thread = new WskhSjyzThread(getActivity());
			thread.execute("getYzm", new Object[]{etSjh.getText().toString(), etYzm,"1", yzmBtnThread, btnYzm, btnYyyzm});//获取语音验证码
		}
	};
	
	class YzmBtnChangeThread extends InterruptThread{

		public YzmBtnChangeThread(Context context) {
			super(context);
		}
		
		/**
		 * Runs off the UI thread and posts each change to uiHandler: from "title(60)" down to
		 * "title(1)", with the button disabled and one second between steps. isStoped is checked
		 * before each sleep, and an interrupt ends the loop early. The final post restores the
		 * label and re-enables the button only if the number field is not blank.
		 */
		public void changeYzmBtn(final Button btn, Integer time, final String title, final String dxlx){
			for(int t=time;t>0;t--){
				final int ft = t;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						btn.setText(title+"("+ft+")");
						btn.setEnabled(false);
					}
				});
				try{
					if(isStoped()){break;}
					Thread.sleep(1000);
				}catch (InterruptedException ie) {
					LogUtils.d("验证码计时线程已经中断");
					break;
				}
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					btn.setEnabled(etSjh.getText().toString().trim().length() > 0);
					btn.setText(title);
					// btnYzm's label is reset here even when the countdown ran on the voice
					// button.
					btnYzm.setText("获取验证码");
				}
			});
		}
	}
	
	private TextWatcher sjhTextChangeListener = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			Config.IS_SMSCODE_CLICKED = false;
			ValidationResult result = SimpleValidation.validation(s.toString(), "", SimpleValidationType.REQUIRED);
			// A non-empty number enables the SMS button and an empty one disables it.
			if(result.success){
				btnYzm.setEnabled(true);
				if(Config.IS_SMSCODE_CLICKED){
					btnYyyzm.setEnabled(true);
				}
			}else{
				btnYzm.setEnabled(false);
				if(!Config.IS_SMSCODE_CLICKED){
					btnYyyzm.setEnabled(false);
				}
			}
			
			// Labels are reset and the countdown stopped, so a countdown started for the previous
			// number does not keep running.
			btnYzm.setText("获取验证码");
			btnYyyzm.setText("语音验证码");
			if(yzmBtnThread != null){
				yzmBtnThread.interrupt();
			}
		}
	};
}
