/*
 * Collects a trading password and, unless the sync checkbox is ticked, a separate fund password,
 * each typed twice. dataInitialize loads the weak-password list from the step's init data.
 * validation checks that each password is present, matches its confirmation, is not on that list
 * and is six characters long. dataSave sends the passwords to the server through stringToAscii
 * and, on success, stores them as this step's data in the activity; loadStepData fills the fields
 * back from saved data. The checkbox decides both which fields are validated and which field
 * supplies ZJMM.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationMethod;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;
import cn.com.selmelin.android.util.StringUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码页
 */
public class WskhMmszFragment extends WskhBaseFragment {

	@InjectView(R.id.et_jymm) EditText etJymm;
	@InjectView(R.id.et_jymm_qr) EditText etJymmQr;
	@InjectView(R.id.et_zjmm) EditText etZjmm;
	@InjectView(R.id.et_zjmm_qr) EditText etZjmmQr;
	@InjectView(R.id.zjmm_area) View vZjmmArea;
	@InjectView(R.id.cb_mmtb) CheckBox cbMmtb;
	
	/**
	 * Filled only by dataInitialize from the "MM" values in rmmArr; validation rejects a password
	 * only on an exact match, so an empty list rejects nothing by this rule.
	 */
	List<String> rmmList = new ArrayList<String>();//弱密码集合，用于校验密码强度
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wskh_khlc_mmsz_fragment, null, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initFirstStep();
        cbMmtb.setOnCheckedChangeListener(mmtbChangeListener);
    }
    /**
     * Ticking hides the fund-password area and clears both fund fields, so an old fund password is
     * neither validated nor saved; unticking only shows the area again and leaves the fields
     * empty.
     */
    private CompoundButton.OnCheckedChangeListener mmtbChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				vZjmmArea.setVisibility(View.GONE);
				etZjmm.setText("");
				etZjmmQr.setText("");
			}else{
				vZjmmArea.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public boolean validation() {
		// REQUIRED and EQUALS on the password and its confirmation give vr; the two custom checks
		// below merge their failures into the same vr, so any failed rule makes vr.success false.
		ValidationResult vr = SimpleValidation.validation(etJymm, etJymmQr, true, "交易密码", SimpleValidationType.REQUIRED,SimpleValidationType.EQUALS);
		SimpleValidation.validation(etJymm, true, vr, new SimpleValidationMethod() {
			@Override
			public void validation(TextView v, String text, ValidationResult svd) {
				if(rmmList.contains(text)){
					svd.merge(new ValidationResult(false, getString(R.string.txt_mmgyjd_tip)));
				}
			}
		});
		SimpleValidation.validation(etJymm, true, vr, new SimpleValidationMethod() {
			@Override
			public void validation(TextView v, String text, ValidationResult svd) {
				// Length is counted after trim, so "12345 " counts as 5 and fails, while " 123456"
				// counts as 6 and passes.
				if(text.trim().length()!=6){
					svd.merge(new ValidationResult(false, getString(R.string.txt_mmxw6w_tip)));
				}
			}
		});
		// The fund-password checks run only when the passwords are not synced; they collect into
		// vr1, which is merged into vr at the end.
		if(!cbMmtb.isChecked()){
			ValidationResult vr1 = SimpleValidation.validation(etZjmm, etZjmmQr, true, "资金密码", SimpleValidationType.REQUIRED,SimpleValidationType.EQUALS);
			SimpleValidation.validation(etZjmm, true, vr1, new SimpleValidationMethod() {
				@Override
				public void validation(TextView v, String text, ValidationResult svd) {
					if(rmmList.contains(text)){
						svd.merge(new ValidationResult(false, getString(R.string.txt_mmgyjd_tip)));
					}
				}
			});
			SimpleValidation.validation(etZjmm, true, vr1, new SimpleValidationMethod() {
				@Override
				public void validation(TextView v, String text, ValidationResult svd) {
					if(text.trim().length()!=6){
						svd.merge(new ValidationResult(false, getString(R.string.txt_mmxw6w_tip)));
					}
				}
			});
			vr.merge(vr1);
		}
		return vr.success;
	}
	@Override
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
		boolean isNext = false;
		try{
			JSONObject formJson = new JSONObject();
			// JYMM is always the trading password; with sync ticked the same trading password is
			// also sent as ZJMM with SFTB "1", otherwise the fund field goes as ZJMM with SFTB
			// "0".
			formJson.put("JYMM", StringUtil.stringToAscii(etJymm.getText().toString()));
			if(cbMmtb.isChecked()){
				formJson.put("ZJMM", StringUtil.stringToAscii(etJymm.getText().toString()));
				formJson.put("SFTB", "1");
			}else{
				formJson.put("ZJMM", StringUtil.stringToAscii(etZjmm.getText().toString()));
				formJson.put("SFTB", "0");
			}
			
			// The data is saved under this step name and the applicant's phone number; only on a
			// true success flag is {stepName: formJson} stored in the activity and the step
			// allowed to advance, otherwise the server's note is posted with message code 5.
			JSONObject jo = WskhStepData.saveStepData(stepName, formJson, mActivity.khlcData.sjh);
			if(jo.optBoolean("success")){
				JSONObject bzhcJson = new JSONObject();
				bzhcJson.put(stepName, formJson);
				mActivity.setStepData(bzhcJson);
				isNext = true;
			}else{
				MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
			}
		}catch(JSONException je){
			je.printStackTrace();
			MsgBuilder.sendMsg(uiHandler, 5, getString(R.string.txt_bcyc)+"["+je.getMessage()+"]");
		}
		return isNext;
	}
	
	@Override
	public void dataInitialize(JSONObject initData) {
		JSONArray rmmArr = initData.optJSONArray("rmmArr");
		// A missing rmmArr leaves the list unchanged; entries are appended, so a second call adds
		// duplicates, and an element that is not an object throws a RuntimeException.
		for(int i=0;rmmArr!=null&&i<rmmArr.length();i++){
			try {
				rmmList.add(rmmArr.getJSONObject(i).optString("MM"));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	}
	@Override
	public void loadStepData(JSONObject stepData) {
		// Values longer than six characters go through asciiToString before display; values of six
		// or fewer characters, including "", are shown exactly as stored.
		if(!TextUtils.isEmpty(stepData.optString("JYMM"))&&stepData.optString("JYMM").length()>6){
			etJymm.setText(StringUtil.asciiToString(stepData.optString("JYMM")));
			etJymmQr.setText(StringUtil.asciiToString(stepData.optString("JYMM")));
		}else{
			etJymm.setText(stepData.optString("JYMM"));
			etJymmQr.setText(stepData.optString("JYMM"));

		}
		
		// SFTB 1 ticks the checkbox, whose listener hides and clears the fund fields; any other
		// value fills the fund fields by the same length rule used for JYMM.
		if(stepData.optInt("SFTB") == 1){
			cbMmtb.setChecked(true);
		}else{
			cbMmtb.setChecked(false);
			if(!TextUtils.isEmpty(stepData.optString("ZJMM"))&&stepData.optString("ZJMM").length()>6){
				etZjmm.setText(StringUtil.asciiToString(stepData.optString("ZJMM")));
				etZjmmQr.setText(StringUtil.asciiToString(stepData.optString("ZJMM")));
				
			}else{
				etZjmm.setText(stepData.optString("ZJMM"));
				etZjmmQr.setText(stepData.optString("ZJMM"));
			}
		}
	}
}
