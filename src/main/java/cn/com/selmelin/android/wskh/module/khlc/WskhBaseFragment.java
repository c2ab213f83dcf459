/*
 * Base for the step pages that the flow manager swaps in. The manager fills initData, stepData and
 * stepName before a page is added, and onActivityCreated marks the page added and passes them to
 * the subclass's dataInitialize and loadStepData. Subclasses supply validation and dataSave, which
 * the manager calls before moving on, and can set the back, next and submit buttons for first or
 * last steps. The JSON is kept as strings in the instance state and rebuilt on restore only when
 * canRecovery is true; otherwise the restored page removes itself.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.com.selmelin.android.app.InjectV4Fragment;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 开户fragment界面基类
 * 
 * 
 */
public abstract class WskhBaseFragment extends InjectV4Fragment  {

	@InjectView(R.id.pre_btn)
	protected View preBtn;
	// 下一步按钮
	@InjectView(R.id.next_btn)
	protected View nextBtn;
	
	// 提交按钮
	@InjectView(R.id.submit_btn)
	protected View submitBtn;
 
	protected KhlcActivity mActivity; 
	
	/**
	 * Volatile because the manager reads it from its worker to decide whether a step still needs
	 * loading. It is set true once and never reset here.
	 */
	volatile  boolean isAdded = false;
	
	protected JSONObject initData;
	protected JSONObject stepData;
	protected String stepName;


	/**
	 * Defaults to false and nothing here sets it, so a subclass must set it for its saved data to
	 * be rebuilt after recreation.
	 */
	protected boolean canRecovery = false;
	
	/**
	 * 
	 * 初始化fragment内数据
	 */
	public abstract void dataInitialize(JSONObject datas);
	
	/**
	 * 保存数据
	 */
	public abstract boolean dataSave(IHandler handler,InterruptThread thread);
	
	/**
	 * 业务逻辑校验
	 */
	public abstract boolean validation();
	
	
	
	public void showed(){};
	public void hided(){};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a KhlcActivity, or this cast throws ClassCastException.
		this.mActivity = (KhlcActivity)activity;
	 
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		 
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		isAdded = true;
		
		// Both fields stay null when the page was shown without initStep, as for the first step or
		// the one after submit. Neither callback then runs.
		if (initData != null) {
			LogUtils.d("do dataInitialize:"+initData.toString());
			
			dataInitialize(initData);
		} 
		
		if (stepData != null) { 
			LogUtils.d("do loadStepData"+stepData.toString());
			loadStepData(stepData);
		}
		
	}
	
	/**
	 * 第一步
	 */
	protected void initFirstStep(){
		preBtn.setVisibility(View.GONE);
		nextBtn.setVisibility(View.VISIBLE);
		submitBtn.setVisibility(View.GONE);
	}
	
	/**
	 * 最后一步
	 */
	protected void initLastStep(){
		preBtn.setVisibility(View.VISIBLE);
		nextBtn.setVisibility(View.GONE);
		submitBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 最后一步且无上一步
	 */
	protected void initLastNoPreStep(){
		preBtn.setVisibility(View.GONE);
		nextBtn.setVisibility(View.GONE);
		submitBtn.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		LogUtils.d(WskhBaseFragment.this.getClass().getName()+"-->onSaveInstanceState");
		
		// Each JSON object is stored as its string form. A null field is stored as null and
		// skipped on restore.
		outState.putString("initData", initData==null?null:initData.toString());
		outState.putString("stepData", stepData==null?null:stepData.toString());
		outState.putString("stepName", stepName);
		outState.putBoolean("canRecovery", canRecovery);
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		
		LogUtils.d(WskhBaseFragment.this.getClass().getName()+"-->onViewStateRestored");
		LogUtils.d(WskhBaseFragment.this.getClass().getName()+"-->savedInstanceState IS NULL:"+(null==savedInstanceState));
		
		if (savedInstanceState != null) {
			// 允许数据恢复
			canRecovery = savedInstanceState.getBoolean("canRecovery", false);
			
			// When recovery is not allowed, the restored page removes itself with a plain commit.
			if (!canRecovery) {
				// 删除之前的数据
				FragmentTransaction ft = mActivity.getSupportFragmentManager()
						.beginTransaction();
				ft.remove(WskhBaseFragment.this);
				ft.commit();
			} else {
				try {
					// A string that fails to parse is dropped silently, leaving the field as it
					// was.
					if (savedInstanceState.getString("initData") != null) {
						initData = new JSONObject(savedInstanceState
								.getString("initData"));
						// The restore path calls dataInitialize with the rebuilt initData but not
						// loadStepData; stepData is only put back in the field.
						dataInitialize(initData);
					}
				} catch (JSONException e) {
				}

				try {
					if (savedInstanceState.getString("stepData") != null) {
						stepData = new JSONObject(savedInstanceState.getString("stepData"));
					}
				} catch (JSONException e) {
				}
				stepName = savedInstanceState.getString("stepName");
			}
		}
		
	}

    /**
     * 
     * 初始化已填写数据供显示数据
     */
    public abstract void loadStepData(JSONObject datas);
}
