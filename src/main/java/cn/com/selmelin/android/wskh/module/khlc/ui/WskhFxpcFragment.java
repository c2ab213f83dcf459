/*
 * Runs a scored questionnaire step. dataInitialize builds the question views and default answers
 * from fxpcJson, then preselects the age and education questions from the applicant's data. The
 * next button scores the answers and picks the matching score band. dataSave sends the answer
 * string, questionnaire id, score and band fields as this step's data. score, tmdac and dfBz are
 * shared by the listener, loadStepData and dataSave, so dataSave sends whatever the last scoring
 * or load left there. loadStepData reads bzRecords and tmList, so dataInitialize has to run before
 * it.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WskhFxpcFragment extends WskhBaseFragment {
	@InjectView(R.id.fxpc_wj)
	LinearLayout vFxpcWj;
	@InjectView(R.id.tm_next_btn)
	Button btnNext;
	
	/**
	 * Score band chosen for the current score; it stays null until some band matches.
	 */
	JSONObject dfBz;
	JSONArray bzRecords;
	List<TmEntity> tmList;
	int score = 0;
	String tmdac = "";
	String wjid = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wskh_khlc_fxpc_fragment, null, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		btnNext.setOnClickListener(jsdfListener);
	}

	@Override
	public boolean validation() {
				
		// Always passes; the answers are checked in the next button's listener instead, which only
		// moves on once every question has an answer.
		return true;
	}

	@Override
	public boolean dataSave(IHandler ui, InterruptThread it) {
		boolean success = false;
		JSONObject formJson = new JSONObject();
		try{
			formJson.put("TMDAC", tmdac);
			formJson.put("WJID", wjid);
			
			if(dfBz==null){
				dfBz = new JSONObject();
				dfBz.put("FXCSNRMC", "未设定");
				dfBz.put("FXCSNRMC", "");
			}
			
			// Without a matched band these band fields come out as empty strings, since optString
			// returns "" for absent keys.
			formJson.put("FXCSNLMC", dfBz.optString("FXCSNLMC"));
			formJson.put("FXCSNL", dfBz.optString("FXCSNL"));
			formJson.put("TZMS", dfBz.optString("TZMS"));
			formJson.put("SCORE", score);

			// The step is cached in the activity under stepName only after the server reports
			// success; otherwise the server's note is shown and false is returned.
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

	@Override
	public void dataInitialize(JSONObject result) {
		JSONObject fxpcJson = result.optJSONObject("fxpcJson");

		if (fxpcJson != null) {
			
			bzRecords = fxpcJson.optJSONArray("bzRecords");
			JSONArray tmRecords = fxpcJson.optJSONArray("tmRecords");
			try {
				// WJID is taken from the first question record; an empty tmRecords array makes
				// getJSONObject(0) throw, and that is rethrown unchecked.
				wjid = tmRecords.getJSONObject(0).optString("WJID");
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			
			tmList = WskhFxpcData.buildFxpcTm(
					vFxpcWj, tmRecords, LinearLayout.VERTICAL,mActivity.findViewById(R.id.scrollView));
			
			WskhFxpcData.setDefaultTmdac(tmList);
			
			// Runs after setDefaultTmdac, so the checks it sets are the last ones applied.
			setAgeAndWork(tmList, mActivity.khlcData.zjbh, mActivity.khlcData.xl);

		}
		
	}

	/**
	 * Matches questions by their text and checks one option each: for age, index 3 is the youngest
	 * band and index 0 the oldest; for education, index 0 is codes 6, 7 and 8, and index 3 is any
	 * code not listed.
	 */
	private void setAgeAndWork(List<TmEntity> tmList, String zjbh, String xlDm) {
		for (int i=0;i<tmList.size();i++) {
			
			TmEntity t = tmList.get(i);
			
			if (t.qdescribe.indexOf("您的年龄") >= 0) {
				// The birth year is the four characters from index 6 of zjbh; a shorter or
				// non-numeric value throws here. Age counts calendar years only, so a birthday
				// later this year is ignored. For example, a birth year 35 years back gives 35,
				// which is not under 30 but is under 45, so option 2 is checked.
				int csrq = Integer.valueOf(zjbh.substring(6, 10));
				
				int nowrq = Calendar.getInstance().get(Calendar.YEAR);
				
				int age = nowrq - csrq;
				
				if (age < 30) {
					t.answerBcArr[3].setChecked(true);
				} else if (age < 45) {
					t.answerBcArr[2].setChecked(true);
				} else if (age < 55) {
					t.answerBcArr[1].setChecked(true);
				} else {
					t.answerBcArr[0].setChecked(true);
				}
			} else if (t.qdescribe.indexOf("接受的最高教育程度") >= 0) {
				// The branches are tried in order and the first list holding xlDm as a whole
				// code wins. Anything else, an empty code too, checks option 3.
				if (",6,7,8,".indexOf("," + xlDm + ",") >= 0) {
					t.answerBcArr[0].setChecked(true);
				} else if (",4,5,".indexOf("," + xlDm + ",") >= 0) {
					t.answerBcArr[1].setChecked(true);
				} else if (",3,".indexOf("," + xlDm + ",") >= 0) {
					t.answerBcArr[2].setChecked(true);
				} else {
					t.answerBcArr[3].setChecked(true);
				}
			}
		}
	}
	
	private View.OnClickListener jsdfListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getScore returns the score, the answer string and an all-answered flag in slots 0, 1
			// and 2. If any question is unanswered, nothing further happens.
			Object[] tmResultArr = WskhFxpcData.getScore(tmList);
			score = (Integer) tmResultArr[0];
			tmdac = (String) tmResultArr[1];
			boolean isAllAnwer = (Boolean) tmResultArr[2];
			if (isAllAnwer) {
				LogUtils.d("得分:" + score);

				for (int i = 0, l = bzRecords.length(); i < l; i++) {
					try {
						JSONObject jo = bzRecords.getJSONObject(i);
						// Bands include PFXX and exclude PFSX, and the first match wins: a score
						// of 30 falls into a band from 30 to 40, not one from 20 to 30. With no
						// match, dfBz keeps its previous value.
						if (score >= jo.optInt("PFXX") && score< jo.optInt("PFSX")) {
							dfBz = jo;
							break;
						}
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}
				mActivity.nextStep(null);
			}
		}
	};
	
	@Override
	public void loadStepData(JSONObject stepData) {
		tmdac = stepData.optString("TMDAC");
		wjid = stepData.optString("WJID");
		score = stepData.optInt("SCORE");

		LogUtils.d("得分:" + score);

		// Recomputes the band from the saved score with the same rule as the next button, so a
		// dataSave after a reload sends the same band fields.
		for (int i = 0, l = bzRecords.length(); i < l; i++) {
			try {
				JSONObject jo = bzRecords.getJSONObject(i);
				if (score >= jo.optInt("PFXX") && score< jo.optInt("PFSX")) {
					dfBz = jo;
					break;
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		// Restores the checked answers from the saved answer string.
		WskhFxpcData.setTmdac(tmList, tmdac);
		
	}
}
