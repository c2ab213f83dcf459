/*
 * Shows the risk-assessment result and lets the user take the test again. The txt_pcjg text has
 * its ${fxdj} placeholder replaced by the activity's FXCSNLMC wrapped in a coloured font tag, and
 * is then rendered as HTML. The retest button sends the activity back one step; this step has
 * nothing to load, validate or save.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;

import org.json.JSONObject;

/*
 * 评测结果
 */

public class WskhPcjgFragment extends WskhBaseFragment {
	
	@InjectView(R.id.fxpc) TextView tvPfbz;
	@InjectView(R.id.cxcs) Button btnCxcs;
	
	String pcStr;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wskh_khlc_pcjg_fragment, null,false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initFirstStep();
        btnCxcs.setOnClickListener(cxcsListener);
		// dataInitialize reads pcStr, so it must run after this line has set it, or replace is
		// called on null.
		pcStr = this.getString(R.string.txt_pcjg);
	}
	@Override
	public void dataInitialize(JSONObject initData) {
		// The level name is inserted into HTML without escaping, so any markup it contains is
		// rendered as well.
		tvPfbz.setText(Html.fromHtml(pcStr.replace("${fxdj}", "<font color=#FFBB33>"+mActivity.khlcData.FXCSNLMC+"</font>")));
	}
	
	private View.OnClickListener cxcsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Passing null to prevStep leaves the choice of target step to the activity.
			mActivity.prevStep(null);
		}
	};

	@Override
	public void loadStepData(JSONObject stepData) {}
	@Override
	public boolean validation() { return true;}
	@Override
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {	return true;}
}
