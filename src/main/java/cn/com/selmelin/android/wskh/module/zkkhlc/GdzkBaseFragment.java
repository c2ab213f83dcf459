/*
 * Base for the flow's step fragments, which attach to a GdzkActivity kept in mActivity. When
 * initData and stepData are set, they are handed to dataInitialize and then to loadStepData once
 * the activity is created, and subclasses add validation and dataSave with an IHandler and
 * InterruptThread. On recreation the saved canRecovery flag decides: a fragment without it removes
 * itself, and others reparse their JSON. Helper methods switch the previous, next and submit
 * buttons for first and last steps.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc;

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

public abstract class GdzkBaseFragment extends InjectV4Fragment {

	@InjectView(R.id.pre_btn)
	protected View preBtn;
	@InjectView(R.id.next_btn)
	protected View nextBtn;
	@InjectView(R.id.submit_btn)
	protected View submitBtn;

	protected GdzkActivity mActivity;

	protected JSONObject initData;
	protected JSONObject stepData;
	/**
	 * Defaults to false, so after recreation a fragment removes itself unless canRecovery was true
	 * when its state was saved.
	 */
	protected boolean canRecovery = false;

	protected String stepName;

	/**
	 * Becomes true in onActivityCreated; nothing in this class resets it.
	 */
	volatile boolean isAdded = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException for any other host activity.
		mActivity = (GdzkActivity) activity;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	// Activity 创建完成后加载初始数据和步骤数据
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		isAdded = true;

		// dataInitialize always runs before loadStepData, and each is skipped when its JSON is
		// null.
		if (initData != null) {
			LogUtils.d("do dataInitialize:" + initData.toString());
			dataInitialize(initData);
		}
		if (stepData != null) {
			LogUtils.d("do loadStepData" + stepData.toString());
			loadStepData(stepData);
		}

	}

	public abstract void dataInitialize(JSONObject jsonObject);

	public abstract void loadStepData(JSONObject jsonObject);

	public abstract boolean validation();

	public abstract boolean dataSave(IHandler handler, InterruptThread thread);

	/**
	 * First step shows next alone, initLastStep shows previous and submit, and initLastNoPreStep
	 * shows submit alone.
	 */
	protected void initFirstStep() {
		preBtn.setVisibility(View.GONE);
		nextBtn.setVisibility(View.VISIBLE);
		submitBtn.setVisibility(View.GONE);
	}

	protected void initLastStep() {
		preBtn.setVisibility(View.VISIBLE);
		nextBtn.setVisibility(View.GONE);
		submitBtn.setVisibility(View.VISIBLE);
	}

	protected void initLastNoPreStep() {
		preBtn.setVisibility(View.GONE);
		nextBtn.setVisibility(View.GONE);
		submitBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * 在横竖屏切换时会调用该方法
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtils.d(getClass().getName() + "-->" + "onSaveInstanceState");
		// Absent data is stored as null, so the null checks on restore skip it.
		outState.putString("initData", initData == null ? null : initData
				.toString());
		outState.putString("stepData", stepData == null ? null : stepData
				.toString());
		outState.putString("stepName", stepName);
		outState.putBoolean("canRecovery", canRecovery);
	}

	/**
	 * 恢复保存的初始数据和步骤数据，不可恢复时移除自身
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		LogUtils.d(getClass().getName() + "-->" + "onViewStateRestored");
		LogUtils.d(getClass().getName() + "-->"
				+ "savedInstanceState IS NULL:"
				+ (savedInstanceState == null));

		if (savedInstanceState != null) {
			canRecovery = savedInstanceState.getBoolean("canRecovery", false);
			// A non-recoverable fragment removes itself in a new transaction and restores nothing.
			if (!canRecovery) {
				// 一定不能恢复的话，要求自己自动销毁
				FragmentTransaction ft = mActivity.getSupportFragmentManager()
						.beginTransaction();
				ft.remove(this);
				ft.commit();
			} else {
				// Each parse is wrapped separately, so bad initData does not stop stepData or
				// stepName from being restored; parse errors are ignored, and the field keeps its
				// prior value.
				try {
					if (savedInstanceState.getString("initData") != null) {
						initData = new JSONObject(
								savedInstanceState.getString("initData"));
						// dataInitialize runs here directly, while the restored stepData is only
						// parsed and is not passed to loadStepData in this method.
						dataInitialize(initData);
					}
				} catch (JSONException e) {

				}
				try {
					if (savedInstanceState.getString("stepData") != null) {
						stepData = new JSONObject(
								savedInstanceState.getString("stepData"));
					}
				} catch (JSONException e) {

				}
				stepName = savedInstanceState
						.getString("stepName");
			}

		}
	}
	
	/**
	 * Empty hooks that subclasses may override; nothing in this class calls them.
	 */
	public void showed() {}
	
	public void hided() {}
}
