/*
 * First step of the flow: the server checks the customer number and trading password, and its
 * reply decides where the user goes next. With no existing application record (khbdinfo), dataSave
 * builds the step list from the server's mobileKhStep map and restores saved step data. On that
 * path it may install the certificate synchronously through GdzkZsglThread, then jump to the
 * server's currentStep. With a record, it opens GdzkProgressActivity with per-market statuses and
 * finishes this activity.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkBaseFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkProgressActivity;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkKhhyzData;
import cn.com.selmelin.android.wskh.module.zkkhlc.process.GdzkZsglThread;

import com.apex.codec.AxCodec;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class GdzkKhhyzFragment extends GdzkBaseFragment{
	
	@InjectView(R.id.gdzkusername_edit)
    private EditText etKhh;
	@InjectView(R.id.gdzkpassword_edit)
    private EditText etJymm;
    @InjectView(R.id.btn_gdzklogin)
    private Button btnLogin;
    @InjectView(R.id.gdzkcb_jzzh)
    private CheckBox ckSaveKhh;

	/**
	 * The gdzkkhhfile preferences; set in onViewCreated and used again by dataSave to remember the
	 * customer number.
	 */
	private SharedPreferences sp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gdzk_khhyz_fragment, null);
	}
	
	@Override
	public void onViewCreated(View view,
			Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		sp = getActivity().getSharedPreferences("gdzkkhhfile",
				Context.MODE_PRIVATE);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.stepManager.nextStep();				
			}
		});
		
		// Restores the remember choice and the last saved customer number, which are false and
		// empty when nothing was saved.
		ckSaveKhh.setChecked(sp.getBoolean("isSaveKhh", false));
    	etKhh.setText(sp.getString("khh", ""));
	}

	@Override
	public void dataInitialize(JSONObject initData) {
		
	}

	@Override
	public void loadStepData(JSONObject stepData) {
		
	}

	@Override
	public boolean validation() {
		// Both fields are checked as required and their results are merged into one.
		ValidationResult vr = SimpleValidation.validation(etKhh, true, mActivity.getString(R.string.txt_login_khh), SimpleValidationType.REQUIRED);
        vr.merge(SimpleValidation.validation(etJymm, true, mActivity.getString(R.string.txt_login_password), SimpleValidationType.REQUIRED));
        return vr.success;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
		// The password goes through AxCodec.encrptPwd before being passed to login.
		JSONObject json = GdzkKhhyzData.login(etKhh.getText().toString(), AxCodec.encrptPwd(etJymm.getText().toString()));  
		if(json.optBoolean("success")){
			//如果成功
			
			Config.gdzkKhh = json.optString("khh", "");
			
			// Config.gdzkKhh is the customer number that GdzkZsglThread sends in every certificate
			// call.
			Config.actionId = json.optString("actionid", "");
			
			mActivity.gdzklcData.khh = Config.gdzkKhh;
			
			JSONObject khbdinfo = json.optJSONObject("khbdinfo");
			
			
			SharedPreferences.Editor editor = sp.edit();
			// An unchecked box stores an empty string, clearing any number remembered earlier.
			editor.putString("khh",  ckSaveKhh.isChecked() ? Config.gdzkKhh : "");
			editor.putBoolean("isSaveKhh", ckSaveKhh.isChecked());
			editor.commit();
			
			
			if(khbdinfo==null || khbdinfo.length()<=0){
				
				// A missing ZSZJCODE becomes -1, which makes downloadCert stop polling; a
				// non-numeric value makes parseInt throw.
				Config.gdzkZsCode = Integer.parseInt(json.optString("ZSZJCODE", "-1"));
				// CERTSKIP true leaves IS_USE_CERT unchanged; only false or absent sets it.
				if(!json.optBoolean("CERTSKIP", false)){
					Config.IS_USE_CERT = true;
				}
				
				String currentStep = json.optString("currentStep", "");
				
				JSONObject mobileKhStep = json.optJSONObject("mobileKhStep");
				JSONObject mobileKhStepName = json.optJSONObject("mobileKhStepName");
				
				// mobileKhStep is expected to be present and keyed "1" to "n"; n plus the fixed
				// first and last steps gives the array length n+2.
				int length = mobileKhStep.names().length();
				
				String [] stepNames = new String[length+2];
				Class[] fragmentsClass = new Class[stepNames.length];	
				
				Map<String, Class> fragmentHashMaps = new HashMap<String, Class>();
				fragmentHashMaps.put("yhxx", GdzkYhxxFragment.class);
				fragmentHashMaps.put("spjz", GdzkSpjzFragment.class);
				fragmentHashMaps.put("yxcj", GdzkYxcjFragment.class);
				fragmentHashMaps.put("zqzh",GdzkZqzhFragment.class);
				fragmentHashMaps.put("zsgl", GdzkZsglFragment.class);
				
				String [] stepCNames = new String[stepNames.length];	
				
				// Example: {1:yhxx, 2:spjz, 3:zsgl} gives length 5 and names [khhyz, yhxx, spjz,
				// zsgl, sqjg]; i=1 fills slots 0 and 1, and i=4 fills the result step. A key
				// missing from fragmentHashMaps leaves a null class in its slot.
				for(int i=1;i<stepNames.length;i++){
					if(i==1){
						stepNames[i-1] = "khhyz";
						fragmentsClass[i-1] = GdzkKhhyzFragment.class;
						stepCNames[i-1] = "客户验证";
					}
					
					if(i!=stepNames.length-1){
						String key = mobileKhStep.optString(""+(i));
						stepNames[i] = key;
						fragmentsClass[i] = fragmentHashMaps.get(key);
						stepCNames[i] = mobileKhStepName.optString(key);
					}else{
						stepNames[i] = "sqjg";
						fragmentsClass[i] = GdzkSqjgFragment.class;
						stepCNames[i] = "申请结果";
					}
				}
				
				mActivity.stepManager.setFragments(stepCNames, stepNames,fragmentsClass, new GdzkBaseFragment[stepNames.length]);				
				
				JSONObject stepJson = GdzkKhhyzData.getStepInfoByKhh(Config.gdzkKhh);
				if (stepJson.optBoolean("success", false)) {
					mActivity.reNewStepData(stepJson.optJSONObject("allStepData"), Config.gdzkKhh);
					
					// Resuming at zqzh without a stored DN installs the certificate first, with
					// upload true so the zsgl data is saved; this blocks the calling thread,
					// including a five-second wait.
					if("zqzh".equals(currentStep)){
						if(mActivity.gdzklcData.DN==null){
							GdzkZsglThread gdzkZsglThread = new GdzkZsglThread(mActivity);
							boolean isSuccess = gdzkZsglThread.checkCertAndUpdate("0", mActivity.gdzklcData.zjbh, mActivity.gdzklcData.khxm, mActivity.gdzklcData.SN, mActivity.gdzklcData.DN, true, mActivity);
							if(!isSuccess){
								return false;
							}
						}
						
					}
					// An empty currentStep returns true; otherwise goStep jumps to the saved step
					// and false is returned.
					if(TextUtils.isEmpty(currentStep)){
						return true;
					}else{
						mActivity.goStep(currentStep);
						return false;
					}
				} else {
					MsgBuilder.sendMsg(uiHandler, 5, stepJson.optString("note",
							"加载步骤数据失败"));
					return false;
				}
				
			} else {
					
					String khxm = khbdinfo.optString("KHXM", "");
					
					// Each market status defaults to 不开 when absent.
					String shag_value = json.optString("SQ_GDKH_SH", "不开");
					String szag_value = json.optString("SQ_GDKH_SZ","不开");
					String shjj_value =json.optString("SQ_GDKH_HJ", "不开");
					String szjj_value =json.optString("SQ_GDKH_SJ", "不开");
					String status = json.optString("", "未审核");
					
					// gdzh_name_gdkh is expected whenever khbdinfo is present; its four account
					// names go to the progress screen.
					JSONObject gdzh_name = json.optJSONObject("gdzh_name_gdkh");
					String shag_gdzh = gdzh_name.optString("SHAG","");
					String szag_gdzh = gdzh_name.optString("SZAG", "");
					String shjj_gdzh = gdzh_name.optString("SHJJ", "");
					String szjj_gdzh = gdzh_name.optString("SZJJ", "");

					Intent intent = new Intent(mActivity,
							GdzkProgressActivity.class);
					intent.putExtra("khxm", khxm);
					intent.putExtra("shagstatus", shag_value);
					intent.putExtra("szagstatus", szag_value);
					intent.putExtra("shjjstatus", shjj_value);
					intent.putExtra("szjjstatus", szjj_value);
					intent.putExtra("khzt", status);
					
					intent.putExtra("shagname", shag_gdzh);
					intent.putExtra("szagname", szag_gdzh);
					intent.putExtra("shjjname", shjj_gdzh);
					intent.putExtra("szjjname", szjj_gdzh);
					
					AnimationsUtil.startAnimActivity(mActivity, intent);
					// This activity finishes once the progress screen starts, and false ends the
					// step here.
					mActivity.finish();
					return false;
				
			}
			
		}
		else{
			// A refused login shows the server's note with code 5.
			MsgBuilder.sendMsg(uiHandler, 5, json.optString("note"));
			return false;
		}
		
	}
}
