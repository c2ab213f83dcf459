/*
 * Builds a questionnaire as Android views from server JSON, then reads the user's checks back as a
 * score and an answer string, or restores checks from such a string or from each question's
 * default. buildFxpcTm inflates one item per question with its answer buttons and returns the
 * TmEntity list that the other methods walk by position. Each button carries three tags: its
 * answer code under daxx_id, the same code as its plain tag, and its score string. getScore,
 * setTmdac and setDefaultTmdac read these tags, so buildFxpcTm must run first.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.om.TmEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WskhFxpcData {
	/**
	 * Adds one item per record to view, in record order, and lays out its answers with the given
	 * orientation. A record that is not a JSON object stops the build with a RuntimeException, and
	 * items added before it stay attached.
	 */
	public static List<TmEntity> buildFxpcTm(LinearLayout view, JSONArray tmRecords, final int orientation, final View scrollView){
		final List<TmEntity> tmList = new ArrayList<TmEntity>();
		for(int i=0;i<tmRecords.length();i++){
			JSONObject jo = null;
			try {
				jo = tmRecords.getJSONObject(i);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			final TmEntity t = new TmEntity();
			tmList.add(t);
			t.qtype=jo.optInt("QTYPE");//checkbox  radio
			t.qId = jo.optInt("QID");
			t.jsfs = jo.optInt("JSFS");
			t.qdescribe = jo.optString("QDESCRIBE").trim();
			t.mrAnswer = jo.optString("MRANSWER");
			t.tmView = (LinearLayout) LayoutInflater.from(InjectApplication.getApplication()).inflate(R.layout.wskh_khlc_fxpc_item, null);
			view.addView(t.tmView, view.getChildCount());
			// The QID string is stored on the view because getScore reads the question id back
			// from this tag, not from the entity.
			t.tmView.setTag(R.id.tm_id, jo.optString("QID"));
			// The item was inflated with no parent, so it has layout params only after addView
			// supplies default ones; reading them before addView would give null.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t.tmView.getLayoutParams();
			lp.setMargins(1, 1, 1, 1);
			t.tvTm = t.tmView.findViewById(R.id.tm);
			// The shown number is the 1-based record position, so the third record shows "3、"
			// before its description.
			t.tvTm.setText((i+1)+"、"+jo.optString("QDESCRIBE").trim());
			t.llDa = t.tmView.findViewById(R.id.da);
			t.llDa.setOrientation(orientation);
			
			String sanswer = jo.optString("SANSWER");
			String score = jo.optString("SCORE");
			// SANSWER holds ";"-separated "code|text" entries and SCORE holds scores in the same
			// order. For example, SANSWER "A|Yes;B|No" with SCORE "2" gives A a score of "2" and B
			// the fallback "0". An entry without "|" makes daArr[1] throw.
			String[] answerArr = sanswer.split(";");
			String[] sorceArr = score.split(";");
			t.answerBcArr = new CompoundButton[answerArr.length];
			for(int j=0;j<answerArr.length;j++){
				String[] daArr = answerArr[j].split("\\|");
				// QTYPE 1 takes the multi layout and every other value takes the single-answer
				// layout. getScore later tells the two apart only by whether the button is a
				// CheckBox.
				if(t.qtype == 1){
					t.answerBcArr[j] = (CompoundButton) LayoutInflater.from(InjectApplication.getApplication()).inflate(R.layout.wskh_khlc_fxpc_da_item_mulit, null);
				} else {
					t.answerBcArr[j] = (CompoundButton) LayoutInflater.from(InjectApplication.getApplication()).inflate(R.layout.wskh_khlc_fxpc_da_item, null);
				}
				t.answerBcArr[j].setText(daArr[1]);
				t.answerBcArr[j].setTag(R.id.daxx_id,daArr[0]);
				// The code is also set as the plain tag so setTmdac can find the button with
				// findViewWithTag.
				t.answerBcArr[j].setTag(daArr[0]);
				if(sorceArr.length>j)
					t.answerBcArr[j].setTag(R.id.score_id,sorceArr[j]);
				else
					t.answerBcArr[j].setTag(R.id.score_id,"0");
				
				// Clicking any answer scrolls so the view's top lands 20 pixels below this
				// question's bottom edge.
				t.answerBcArr[j].setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						scrollView.scrollTo(0, t.tmView.getBottom()+20);
					}
				});
				// Buttons are appended in array order, so child j of llDa is answerBcArr[j];
				// getScore depends on this.
				t.llDa.addView(t.answerBcArr[j], t.llDa.getChildCount());
			}
		}
		return tmList;
	}
	
	/**
	 * Returns {Integer total, String answers, Boolean complete}. Answers are "qid|code,code" per
	 * question joined by ";": question 3 with A checked and question 5 with B and C gives
	 * "3|A;5|B,C". At the first question with nothing checked it focuses that item, shows a
	 * prompt, stops, and returns the partial total and string with complete false.
	 */
	public static Object[] getScore(List<TmEntity> tmList){
		int score = 0;
		boolean flag = true;
		String tmdac = "";
		for(int i= 0;i<tmList.size();i++){			
			TmEntity tm = tmList.get(i);
			
			// The separator goes before every entry except the first, so the string never ends in
			// ";".
			if(i!=0){
				tmdac+=";";
			}
			tmdac+=(String) tm.tmView.getTag(R.id.tm_id)+"|";
			int temScore = 0;
			boolean isFinished = false;
			int len = tm.answerBcArr.length;
			String da = "";
			for(int j = 0;j<len;j++){
				if(((CompoundButton)tm.llDa.getChildAt(j)).isChecked()){
					// For CheckBox answers, jsfs picks the rule. Rule 1 sums the checked scores,
					// rule 2 keeps the largest and rule 3 keeps the smallest, so scores 2 and 3
					// give 5, 3 and 2. Rule 2 starts from 0, so it never yields less than 0, and
					// any other jsfs leaves the question at 0. A score tag that is not an integer
					// makes Integer.valueOf throw NumberFormatException.
					if(tm.answerBcArr[j] instanceof CheckBox){
						if(tm.jsfs == 1 ){
							temScore+=Integer.valueOf((String)tm.answerBcArr[j].getTag(R.id.score_id));
						} else 
						if(tm.jsfs == 2 && temScore<Integer.valueOf((String)tm.answerBcArr[j].getTag(R.id.score_id))){
							temScore=Integer.valueOf((String)tm.answerBcArr[j].getTag(R.id.score_id));
						} else 
						// the first checked answer seeds the minimum
						if(tm.jsfs == 3 && (!isFinished || temScore>Integer.valueOf((String)tm.answerBcArr[j].getTag(R.id.score_id)))){
							temScore=Integer.valueOf((String)tm.answerBcArr[j].getTag(R.id.score_id));
						}
					} else {
						// A non-CheckBox answer overwrites the running value, so if several are
						// checked, the last one's score counts.
						temScore=Integer.valueOf((String)tm.answerBcArr[j].getTag(R.id.score_id));
					}
					// Codes are collected with a trailing comma, which is trimmed after the loop.
					da += tm.llDa.getChildAt(j).getTag(R.id.daxx_id) + ",";
					isFinished = true;
				} 
			}
			if(da.length() > 0){
				da = da.substring(0,da.length()-1);
			}
			// isFinished becomes true once any answer is checked, so one check completes a
			// question whatever its type.
			if(isFinished){
				score+=temScore;
				tmdac += da;
			} else {
				// Making the item focusable first is what lets requestFocus land on a plain
				// layout.
				tm.tmView.setFocusable(true);
				tm.tmView.setFocusableInTouchMode(true);
				tm.tmView.requestFocus();
				flag = false;
				MsgBuilder.sendMsg(InjectApplication.getCurrentActivity(), 18, "请完成第"+(i+1)+"题");
				break;
			}
		}
		return new Object[]{score, tmdac, flag};
	}
	
	/**
	 * Restores checks from a string in getScore's format, in place of the checks already made
	 * (such as the default answers). tmdac needs at least one ";" entry per question, each
	 * containing "|", or the split indexing throws. Codes with no matching button are ignored.
	 */
	public static void setTmdac(List<TmEntity> tmList,String tmdac){
		String[] tmda = tmdac.split(";");
		for(int i=0;i<tmList.size();i++){
			TmEntity t = tmList.get(i);
			// Only CheckBox answers are cleared here; other buttons keep their state until one is
			// checked below.
			for(CompoundButton b : t.answerBcArr){
				if(b instanceof CheckBox){
					b.setChecked(false);
				}
			}
			// tmda[i] is matched to the question by list position, not by question id. The part
			// after "|" holds the comma-separated codes.
			String[] daArray = tmda[i].split("\\|")[1].split(",");
			int size = daArray.length;
			CompoundButton rd;
			// With a single code, the whole part after "|" is used as the tag, which is the same
			// value daArray[0] holds.
			if(size>1){
				for(int j=0;j<size;j++){
					rd = t.llDa.findViewWithTag(daArray[j]);
					if(rd!=null)
						rd.setChecked(true);
				}
			} else {
				rd = t.llDa.findViewWithTag(tmda[i].split("\\|")[1]);
				if(rd!=null)
					rd.setChecked(true);
			}
		}		
	}
	
	/**
	 * For each question, checks the first button whose answer code equals MRANSWER; with no match
	 * the question is left as it is. Other checks are not cleared.
	 */
	public static void setDefaultTmdac(List<TmEntity> tmList){
		for(int i=0;i<tmList.size();i++){
			TmEntity t = tmList.get(i);
			CompoundButton[] cbArray = t.answerBcArr;
			CompoundButton defCb = null;
			for(CompoundButton cb : cbArray){
				if(((String)cb.getTag(R.id.daxx_id)).equals(t.mrAnswer)){
					defCb = cb;
					break;
				}
			}
			if(defCb != null)
				defCb.setChecked(true);
		}		
	}
}
