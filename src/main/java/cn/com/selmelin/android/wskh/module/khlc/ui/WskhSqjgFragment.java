/*
 * Final application-result page with one button: it starts KhlcActivity again with an animation
 * and then closes the current activity with an animation. The step has no data to load, check or
 * save, so its hooks do nothing or return true.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;

import org.json.JSONObject;

/**
 * 申请结果页
 */
public class WskhSqjgFragment extends WskhBaseFragment {
	
	@InjectView(R.id.fhsy) private Button btnFhsy;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wskh_khlc_sqjg_fragment, null,false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		btnFhsy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The new KhlcActivity is started with no extras; finishAnimActivity then closes
				// the current one.
				Intent intent = new Intent(mActivity, KhlcActivity.class);
				AnimationsUtil.startAnimActivity(mActivity, intent);
				AnimationsUtil.finishAnimActivity(mActivity);
			}
		});
	}

	@Override
	public void dataInitialize(JSONObject initData) {
		
	}

	@Override
	public boolean validation() {
		// Always true, so this step never blocks the flow.
		return true;
	}

	@Override
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
		// Nothing is sent to the server; true lets the flow continue.
		return true;
	}
	
	@Override
	public void loadStepData(JSONObject stepData) {
	}


}
