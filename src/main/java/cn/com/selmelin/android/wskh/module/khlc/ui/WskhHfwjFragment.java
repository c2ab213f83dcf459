/*
 * Runs a questionnaire step whose every question is expected to be answered with A. validation
 * scores the answers and rejects the step unless each answer contains A, listing one hint per
 * offending question. dataSave then sends the answer string and questionnaire id with a fixed
 * result flag. tmdac is filled by validation or loadStepData and read by dataSave. loadStepData
 * uses tmList from dataInitialize, so that has to run first.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhFxpcData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.om.TmEntity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WskhHfwjFragment extends WskhBaseFragment {
	
	@InjectView(R.id.hfwj_wj)
	LinearLayout vHfwjWj;
	
	JSONArray bzRecords;
	List<TmEntity> tmList;
	int score = 0;
	String tmdac = "";
	String wjid = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wskh_khlc_hfwj_fragment, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initLastNoPreStep();
	}

	@Override
	public void dataInitialize(JSONObject result) {
		JSONObject hfwjJson = result.optJSONObject("hfwjJson");
		
		JSONArray tmRecords = hfwjJson.optJSONArray("tmRecords");
		try {
			// WJID is taken from the first question record; an empty tmRecords array makes
			// getJSONObject(0) throw, and that is rethrown unchecked.
			wjid = tmRecords.getJSONObject(0).optString("WJID");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		tmList = WskhFxpcData.buildFxpcTm(
				vHfwjWj, tmRecords, LinearLayout.VERTICAL,mActivity.findViewById(R.id.scrollView));
		// Sets A as each question's mrAnswer before setDefaultTmdac runs.
		for(TmEntity t:tmList){
			t.mrAnswer = "A";
		}
		WskhFxpcData.setDefaultTmdac(tmList);
	}
	
	@Override
	public void loadStepData(JSONObject stepData) {
		tmdac = stepData.optString("HFTMDAC");
		WskhFxpcData.setTmdac(tmList, tmdac);
		
	}
	
	@Override
	public boolean validation() {
		boolean success = false;
		Object[] tmResultArr = WskhFxpcData.getScore(tmList);
		score = (Integer) tmResultArr[0];
		tmdac = (String) tmResultArr[1];
		boolean isAllAnwer = (Boolean) tmResultArr[2];
		// An unanswered question fails validation with no message; checkResult runs only when all
		// are answered.
		if (isAllAnwer) {
			LogUtils.d("得分:" + score);

			success = checkResult(tmdac);
		}

		return success;
	}
	
	private boolean checkResult(String tmdac) {
		// Answers are split on ";" and matched by position. For "A;B;A" only index 1 lacks A, so
		// the text of string resource txt_hfwj_1 is added. An index without such a resource adds
		// nothing, and if no text was collected the check passes.
		String[] tmdacAry = tmdac.split(";");
		String tip = "";
		int tipId = 0;
		for(int i=0; i<tmdacAry.length; i++){
			if(tmdacAry[i].indexOf("A")<0){
				tipId = getResources().getIdentifier("txt_hfwj_"+i, "string", mActivity.getPackageName());
				if (tipId!=0){
					tip += getString(tipId)+"\n";
				}
			}
		}
		if(TextUtils.isEmpty(tip)){
			return true;
		}else{
			MsgBuilder.sendMsg(mActivity, 5,tip);
			return false;
		}
	}

	@Override
	public boolean dataSave(IHandler ui, InterruptThread it) {
		boolean success = false;
		JSONObject formJson = new JSONObject();
		
		try{
			formJson.put("HFTMDAC", tmdac);
			formJson.put("HFWJID", wjid);
			// The result flag is always sent as "1".
			formJson.put("HFJG", "1");
	
			// The step is cached in the activity only after the server reports success; otherwise
			// its note is shown.
			JSONObject saveDataResult = WskhStepData.saveStepData(stepName,formJson,mActivity.khlcData.sjh);
			if(saveDataResult.optBoolean("success")){
				success = true;
				
				JSONObject bzhcJson = new JSONObject();
				bzhcJson.put(stepName, formJson);
				mActivity.setStepData(bzhcJson);
				
			}else{
				MsgBuilder.sendMsg(ui, 5, saveDataResult.optString("note"));
			}
		}catch(JSONException e){
			
			e.printStackTrace();

			MsgBuilder.sendMsg(ui, 5, getString(R.string.txt_bcyc)+"["+e.getMessage()+"]");
		}
		
		return success;
	}
}
