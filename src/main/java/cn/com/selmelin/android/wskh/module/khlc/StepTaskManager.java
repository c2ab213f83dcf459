/*
 * Runs a multi-step account-opening flow. It links one StepTask per entry of the step_names arrays
 * into a parent/next chain and keeps one cached fragment per step. It swaps these fragments inside
 * the activity's wskh_frame. Back, next, jump and final submit each start a new DataSubmitThread,
 * which saves or loads step data through WskhStepData and then posts the fragment transaction (go)
 * to uiHandler. currentTask, currentFragment and parentFragment are shared by the worker and the
 * posted runnables; the worker paths set parentFragment to the visible fragment just before
 * createFragment swaps currentFragment, so go can hide the old page.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.StepTask;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhCgzdFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhFxpcFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhHfwjFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhJbxxFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhMmszFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSjyzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSpjzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSqjgFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhYxcjFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhZqzhFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhZsglFragment;

import org.json.JSONObject;

/**
 * 
 * 开户步骤管理类
 *
 */
public class StepTaskManager {

	/**
	 * 
	 * 子线程--非UI线程
	 *
	 */
	
	class DataSubmitThread extends InterruptThread {

		/**
		 * Every worker shows progress and cannot be cancelled, so a save or load cannot be
		 * abandoned part way.
		 */
		public DataSubmitThread(Context context) {
			super(context);
			this.setShowProgress(true);
			this.setCancelable(false);
		}

		/**
		 * 上一步操作
		 */
		public void preStep() {

			// The parent step is loaded first; currentTask and the page only change in the posted
			// runnable, after that load succeeded.
			if (initStep(currentTask.getParentTask())) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						currentTask = currentTask.getParentTask();
						go(-1);
					}
				});
			}

		}

		/**
		 * 下一步操作
		 */
		public void nextStep() {
			
			updateProgress(wskhActivity.getString(R.string.txt_save_tip));

			// If the fragment's dataSave returns false, nothing is saved and the step does not
			// move.
			if (currentFragment.dataSave(uiHandler, this)) {
				 
					// shownTask remembers the page on screen so goStep can put currentTask back if
					// the next step fails to load.
					StepTask shownTask = currentTask;
					try {
						// The saved resume point is the English name of the step that will be
						// shown next, stored under khlcData.sjh.
						if (Config.IS_USE_CERT) {
							WskhStepData.saveCurrentStep(currentTask
									.getNextTask().getStepEnName(),
									wskhActivity.khlcData.sjh);
						} else {
							// 不使用证书时,视频见证之后跳过下一个步骤
							if (currentFragment instanceof WskhSpjzFragment) {
								// Without certificates, leaving WskhSpjzFragment skips one step:
								// the resume point is two steps ahead and currentTask moves once
								// here, so the advance below lands on the step after next.
								// Example: from index 3 (WskhSpjzFragment in fragmentsClass) the
								// next page shown is index 5, WskhZqzhFragment.
								WskhStepData.saveCurrentStep(currentTask
										.getNextTask().getNextTask().getStepEnName(),
										wskhActivity.khlcData.sjh);
								currentTask = currentTask.getNextTask();
							} else {
								WskhStepData.saveCurrentStep(currentTask
										.getNextTask().getStepEnName(),
										wskhActivity.khlcData.sjh);
							}
						}
					} catch (Exception e) {
						// A save error sends message 5 with the exception text and returns before
						// the advance below, so the user stays on the current step.
						MsgBuilder
								.sendMsg(uiHandler, 5,
										wskhActivity
												.getString(R.string.txt_bcyc)
												+ "[" + e.getMessage() + "]");
						return;
					}
	
					currentTask = currentTask.getNextTask();
					goStep(shownTask);
				
			}
		}

		/**
		 * 点击步骤
		 */
		public void goStep(StepTask shownTask) {

			if (!initStep(currentTask)) {
				// A failed load leaves the user on shownTask, the step still shown.
				currentTask = shownTask;
			} else {
				// The fragment transaction is posted to uiHandler rather than run on this worker.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						go(1);
					}
				});
			}

		}

		private boolean initStep(StepTask task) {
			
			// Keep the visible fragment before createFragment replaces currentFragment, so go()
			// can hide it and a failed load can put it back.
			parentFragment = currentFragment;
			createFragment(task.getCls(), task.getIndex());

			// Only a fragment that has not yet reached onActivityCreated is loaded; a step visited
			// before keeps its fragment and data, so returning to it loads nothing.
			if (!currentFragment.isAdded) {

				updateProgress(wskhActivity.getString(R.string.txt_pre_tip));

				JSONObject initData = WskhStepData.loadStep(task.getStepEnName(),
						wskhActivity.khlcData.sjh);

				// On a failed load the store's note is reported and the previous fragment is put
				// back. The new instance stays cached in fragments for a later try.
				if (!initData.optBoolean("success")) {

					MsgBuilder.sendMsg(uiHandler, 5,
							wskhActivity.getString(R.string.txt_bcyc) + "\n["
									+ initData.optString("note") + "]");

					currentFragment = parentFragment;
					return false;
				}

				currentFragment.initData = initData;
				// stepData is the data already entered for this step, looked up by English step
				// name. It is null when absent, and the fragment then skips loadStepData.
				currentFragment.stepData = wskhActivity.khlcData.stepData.optJSONObject(task.getStepEnName());
				currentFragment.stepName = task.getStepEnName();
			}

			return true;
		}
		
		/**
		 * 提交
		 */
		public void finishSubmit(){
			if (currentFragment.dataSave(uiHandler, this)) {
				// After a successful commit the following step is shown without initStep, so it
				// gets no initData or stepData from here.
				JSONObject jo = WskhStepData.commitStep("5",
						wskhActivity.khlcData.sjh);
				
				if (jo.optBoolean("success")){
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							 
							currentTask = currentTask.getNextTask();
 
							parentFragment = currentFragment;
							createFragment(currentTask.getCls(), currentTask.getIndex());
							go(1);
							
						}
					});
				}else{
					// A failed commit reports its note through the activity rather than uiHandler.
					MsgBuilder.sendMsg(wskhActivity, 5, jo
							.optString("note"));
				}
			}
			
		}

	}

	/** 界面*/
	public  WskhBaseFragment[] fragments;
	/**
	 * The step on screen or, while a worker runs, the step being moved to; workers reset it when a
	 * load or save fails.
	 */
	public  StepTask currentTask;
	/** 步骤页面*/
	public  WskhBaseFragment currentFragment = null;
	public  WskhBaseFragment parentFragment = null;
	/** 步骤界面*/
	private  StepTask stepTask;

	 
	private DataSubmitThread thread;

	public String[] fragmentNames ;
	public String[] stepNames;

	/**
	 * Static, so all managers share it and each construction reassigns it. Index i must match
	 * entry i of both string arrays.
	 */
	public  static Class<?>[] fragmentsClass ;

	private KhlcActivity wskhActivity = null;

	/**
	 * 初始化操作类
	 */
	public StepTaskManager(KhlcActivity wskhActivity) {

		this.wskhActivity = wskhActivity;
		initFragment();
		initStep();
	}

	/**
	 * 初始化步骤
	 */
	private  void initStep() {
		// For every step but the last, a provisional next task for i+1 is attached and then
		// replaced by the real task on the following pass. The last real task is never linked from
		// its predecessor, so the step before last keeps its provisional next, which has the same
		// name, class and index. At least two steps are needed, since i+1 is read at i == 0.
		StepTask parentTask = null;
		StepTask NextTask = null;
		for (int i = 0; i < stepNames.length; i++) {
			StepTask currTask = new StepTask();
			currTask.setStepEnName(stepNames[i]);
			currTask.setStepCHName(fragmentNames[i]);
			currTask.setCls(fragmentsClass[i]);
			currTask.setIndex(i);
			//第1页需要给下1页
			if (i == 0) {
			 
				NextTask = new StepTask();
				NextTask.setStepEnName(stepNames[i+1]);
				NextTask.setStepCHName(fragmentNames[i+1]);
				NextTask.setCls(fragmentsClass[i+1]);
				NextTask.setParentTask(parentTask);
				NextTask.setIndex(i+1);
				currTask.setNextTask(NextTask);
				
				if (parentTask != null) {
					parentTask.setNextTask(currTask);
				}
				parentTask = currTask;
				stepTask = currTask;
				
			} else {
				currTask.setParentTask(parentTask);
				if (i != stepNames.length - 1) {
					 
					NextTask = new StepTask();
					NextTask.setStepEnName(stepNames[i+1]);
					NextTask.setStepCHName(fragmentNames[i+1]);
					NextTask.setCls(fragmentsClass[i+1]);
					NextTask.setParentTask(currTask);
					NextTask.setIndex(i+1);
					currTask.setNextTask(NextTask);

					parentTask.setNextTask(currTask);
				}

				parentTask = currTask;
			}

		}
	}
	
	private  void initFragment(){
		fragmentNames = wskhActivity.getResources().getStringArray(R.array.step_names);
		stepNames = wskhActivity.getResources().getStringArray(R.array.step_names_en);
		fragments = new WskhBaseFragment[fragmentNames.length];
		// This order must match step_names and step_names_en, because initStep joins the three by
		// index.
		fragmentsClass = new Class[] { WskhSjyzFragment.class,
									  WskhYxcjFragment.class,
									  WskhJbxxFragment.class,
									  WskhSpjzFragment.class,
									  WskhZsglFragment.class,
									  WskhZqzhFragment.class, 
									  WskhMmszFragment.class,
									  WskhCgzdFragment.class, 
									  WskhFxpcFragment.class,
									  WskhHfwjFragment.class,
									  WskhSqjgFragment.class };
	}
	
	
	/**
	 * The first step is shown without loading data. parentFragment is still null, so nothing is
	 * hidden, and the fragment gets no initData or stepData.
	 */
	public void showFirstStep() {
		createFragment(stepTask.getCls(), stepTask.getIndex()); 
		currentTask = stepTask;
		go(1);
	}
	
	/**
	 * 上一步操作
	 */
	public  void prevStep() {

		// Going back runs no validation, unlike nextStep and finishStep.
		thread = new DataSubmitThread(wskhActivity);
		thread.execute("preStep");
	}

	/**
	 * 下一步操作
	 */
	public  void nextStep() {

		if (businessAct()) {
			thread = new DataSubmitThread(wskhActivity);
			thread.execute("nextStep");
		}

	}
	
	/**
	 * 提交数据
	 */
	public void finishStep(){
		
		if (businessAct()) {
			thread = new DataSubmitThread(wskhActivity);
			thread.execute("finishSubmit");
		}
		
	}
	
	/**
	 * 获得指定stepEnName的步骤的StepTask对象
	 */
	public StepTask getCurrentTaskByEnName(String stepEnName){
		// The search starts at the second step, so the first step's name returns null, as does an
		// unknown name.
		StepTask tempTask = stepTask.getNextTask();
		while (tempTask != null) {
			if(tempTask.getStepEnName().equals(stepEnName)){
				return tempTask; 
			}
			
			tempTask = tempTask.getNextTask();
		}
		return null;
	}
	/**
	 * 点击步骤
	 */
	protected void goStep(String stepname) {

		StepTask shownTask = currentTask;
		StepTask task = getCurrentTaskByEnName(stepname);
 
		if(task != null){ 
			// currentTask is set before the worker starts because the worker's goStep loads
			// currentTask; shownTask is passed so a failed load can restore it.
			currentTask = task;
			thread = new DataSubmitThread(wskhActivity);
			thread.execute("goStep", shownTask);
		}

	}

	private void go(int animStatus) {

		FragmentTransaction ft = wskhActivity.getSupportFragmentManager()
				.beginTransaction();

		// A value of 1 plays the forward animation, -1 plays the backward one, and any other value
		// plays none.
		if (animStatus == 1) { 
			ft.setCustomAnimations(R.anim.activity_enter_in, R.anim.activity_enter_out);

		} else if (animStatus == -1) {
			ft.setCustomAnimations(R.anim.activity_exit_in, R.anim.activity_exit_out);
		}
		
		if (parentFragment != null) {
			parentFragment.hided();// 调用被隐藏的Fragment的生命周期方法
			ft.hide(parentFragment);
		}

		if (!currentFragment.isAdded) {
			ft.add(R.id.wskh_frame, currentFragment);
		}
		ft.show(currentFragment);
		currentFragment.showed();// 调用显示的Fragment的生命周期方法
		
		wskhActivity.updateStep(currentTask.getStepCHName(), currentTask.getIndex());
		// commitAllowingStateLoss lets the switch go through even after the activity's state was
		// saved.
		ft.commitAllowingStateLoss();
		
		// 回到顶部
		wskhActivity.findViewById(R.id.scrollView).scrollTo(0, 0);
	}

	private boolean businessAct() {

		return currentFragment.validation();

	}

	/**
	 * 创建fragment
	 */
	private void createFragment(Class<?> cls, int index) { 

		// Each index holds at most one fragment, made once by reflection. The class needs an
		// accessible no-argument constructor, and a failure is rethrown unchecked.
		if (fragments[index] == null) {
			try {
				currentFragment = (WskhBaseFragment) cls
						.newInstance();
				fragments[index] = currentFragment;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} 
		} else {
			currentFragment = fragments[index];
		}
	}
	
}
