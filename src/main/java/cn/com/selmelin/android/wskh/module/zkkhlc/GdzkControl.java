/*
 * Drives a step-by-step wizard that shows one fragment at a time in R.id.wskh_frame. The
 * constructor reads step titles and step keys from two string-array resources, pairs them by index
 * with a fixed list of fragment classes, and links them into a chain of StepTask nodes. Moving
 * back, moving forward, jumping and the final submit each run on a DataSubmitThread. That thread
 * loads the target step's data through GdzkStepData before go() swaps the fragments. currentTask,
 * currentFragment, parentFragment and the fragments cache are shared by all of these. currentTask
 * and currentFragment stay null until showFirstStep() or setFragments() runs, so one of those must
 * come before any navigation.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.StepTask;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv2;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhCgzdFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhFxpcFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhHfwjFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhJbxxFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhMmszFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSpjzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSqjgFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhYxcjFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhZqzhFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhZsglFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkStepData;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkKhhyzFragment;

import org.json.JSONObject;

/**
 * 股东卡开户流程控制
 */
public class GdzkControl {

	/**
	 * Host activity; it supplies the resources, the fragment manager, the step bar and the title
	 * view.
	 */
	private GdzkActivity gdzkActivity = null;

	/**
	 * The fragment that is shown or being prepared; validation, saving and data loading all act on
	 * it.
	 */
	public GdzkBaseFragment currentFragment = null;
	/**
	 * The fragment that go() hides next; initStep() falls back to it when a step fails to load.
	 */
	public GdzkBaseFragment parentFragment = null;

	/**
	 * Display titles; together with stepNames, fragments and fragmentsClass, it is indexed by step
	 * index, so all four must have the same length.
	 */
	public String[] fragmentNames;
	/**
	 * Step keys used for lookups and for GdzkStepData loads.
	 */
	public String[] stepNames;
	/**
	 * Filled lazily by createFragment(), so revisiting a step reuses the same fragment instance
	 * and its state.
	 */
	public GdzkBaseFragment[] fragments;
	/**
	 * Static, so every GdzkControl shares it, and each construction or setFragments() call
	 * replaces it.
	 */
	public static Class<?>[] fragmentsClass;

	// 入口任务
	private StepTask stepTask;
	/**
	 * The step being shown or being moved to; it is moved back when a load fails.
	 */
	public StepTask currentTask;
	// 数据提交线程
	private DataSubmitThread thread;

	public GdzkControl(GdzkActivity wskhGdzk) {
		this.gdzkActivity = wskhGdzk;
		initFragment();
		initStep();
	}

	/**
	 * 初始化步骤流程
	 */
	private void initStep() {
		// Builds a doubly linked chain. For keys A, B, C: i=0 makes A with a temporary next B';
		// i=1 makes B, sets A.next=B (replacing B') and B.parent=A, and gives B a temporary C';
		// i=2 makes C with C.parent=B and sets B.next=C. The result is A→B→C, where A has no
		// parent and C has no next.
		StepTask parentTask = null;
		for (int i = 0; i < stepNames.length; i++) {
			StepTask currTask = new StepTask();
			currTask.setStepEnName(stepNames[i]);
			currTask.setStepCHName(fragmentNames[i]);
			currTask.setCls(fragmentsClass[i]);
			currTask.setIndex(i);
			// Reads index i+1, so at least two step names are needed.
			if (i == 0) {
				StepTask NextTask = new StepTask();
				NextTask.setStepEnName(stepNames[i + 1]);
				NextTask.setStepCHName(fragmentNames[i + 1]);
				NextTask.setCls(fragmentsClass[i + 1]);
				NextTask.setParentTask(parentTask);
				NextTask.setIndex(i + 1);
				currTask.setNextTask(NextTask);
				if (parentTask != null) {
					parentTask.setNextTask(currTask);
				}
				parentTask = currTask;
				stepTask = currTask;
			} else {
				currTask.setParentTask(parentTask);
				parentTask.setNextTask(currTask);
				// The last step gets no next, so a null getNextTask() marks the end of the chain.
				if (i != stepNames.length - 1) {
					StepTask NextTask = new StepTask();
					NextTask.setStepEnName(stepNames[i + 1]);
					NextTask.setStepCHName(fragmentNames[i + 1]);
					NextTask.setCls(fragmentsClass[i + 1]);
					NextTask.setParentTask(parentTask);
					NextTask.setIndex(i + 1);
					currTask.setNextTask(NextTask);
				}
				parentTask = currTask;
			}
		}
	}

	/**
	 * 初始化Fragment
	 */
	private void initFragment() {
		fragmentNames = gdzkActivity.getResources().getStringArray(
				R.array.step_names);
		stepNames = gdzkActivity.getResources().getStringArray(
				R.array.step_names_en);
		fragments = new GdzkBaseFragment[fragmentNames.length];
		// The order must match the resource arrays index by index; the first class is the first
		// step.
		fragmentsClass = new Class[] {
		GdzkKhhyzFragment.class, // 客户认证
				WskhYxcjFragment.class,// 影像采集
				WskhJbxxFragment.class,// 基本信息
				WskhSpjzFragment.class, // 视频见证
				WskhZsglFragment.class, // 证书管理
				WskhZqzhFragment.class, // 证券账户
				WskhMmszFragment.class, // 密码设置
				WskhCgzdFragment.class, // 场内指定
				WskhFxpcFragment.class, // 风险评测
				WskhHfwjFragment.class, // 合法文件
				WskhSqjgFragment.class // 授权及约定
				};
	}

	/**
	 * Swaps in new step arrays, rebuilds the chain and rewinds currentTask to the first step;
	 * currentFragment is left as it was.
	 */
	public void setFragments(String[] fragmentNames, String[] stepNames,
			Class<?>[] fragmentsClass, GdzkBaseFragment[] fragments) {
		this.fragmentNames = fragmentNames;
		this.stepNames = stepNames;
		GdzkControl.fragmentsClass = fragmentsClass;
		this.fragments = fragments;
		initStep();
		currentTask = stepTask;
	}

	/**
	 * 开始开户步骤，显示第一个Fragment
	 */
	public void showFirstStep() {
		// The first step is shown without any GdzkStepData load, and parentFragment is still null,
		// so nothing is hidden.
		createFragment(stepTask.getCls(), stepTask.getIndex());
		currentTask = stepTask;
		go(1);
	}

	/**
	 * 上一步 直接跳转，不做校验
	 */
	public void prevStep() {
		// 执行步骤后退动作
		thread = new DataSubmitThread(gdzkActivity);
		// Backward moves skip validation and save nothing.
		thread.execute("preStep");
	}

	/**
	 * 下一步 需校验，校验通过后执行下一步
	 */
	public void nextStep() {
		// A step can only be left forward when the current fragment's validation() passes.
		if (businessAct()) {
			thread = new DataSubmitThread(gdzkActivity);
			thread.execute("nextStep");
		}
	}

	/**
	 * 体验完成
	 */
	public void finishStep() {
		// Validates first; only the positive button of the confirmation dialog starts the submit.
		if (businessAct()) {
			// 确认后在线程中保存并提交数据
			new AlertDialogv2.Builder(gdzkActivity)
					.setMessage(R.string.txt_finish_tip)
					.setPositiveButton(R.string.txt_qd,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									thread = new DataSubmitThread(gdzkActivity);
									thread.execute("finishSubmit");
								}
							})
					.setNegativeButton(R.string.txt_qx,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
					.setDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					}).create().show();
		}
	}

	/**
	 * 获得指定StepStask
	 */
	public StepTask getCurrentTaskByEnName(String stepEnName) {
		// The search starts at the second step, so the first step's key never matches; it returns
		// the first match, or null.
		StepTask node = stepTask.getNextTask();
		StepTask tempTask;
		while (node != null) {
			tempTask = node;
			if (tempTask.getStepEnName().equals(stepEnName)) {
				return tempTask;
			}
			node = tempTask.getNextTask();
		}
		return null;
	}

	/**
	 * 直接跳转到指定任务
	 */
	protected void goStep(String stepname) {
		// 得到当前Task之后的StepTask 并Show
		StepTask shownTask = currentTask;
		// The step on screen is kept so that the worker can restore it if loading the target
		// fails.
		StepTask task = getCurrentTaskByEnName(stepname);
		// An unknown step name starts no thread and leaves currentTask alone.
		if (task != null) {
			currentTask = task;
			// 执行步骤前进动作
			thread = new DataSubmitThread(gdzkActivity);
			thread.execute("goStep", shownTask);
		}
	}

	/**
	 * 显示下一步
	 */
	private void go(int animStatus) {
		// 展示指定Fragment 隐藏其他
		FragmentTransaction ft = gdzkActivity.getSupportFragmentManager()
				.beginTransaction();

		// 设置显示下一个步骤界面动画
		if (animStatus == 1) {
			// animStatus 1 gives enter animations and -1 gives exit animations; any other value
			// keeps the default transition.
			ft.setCustomAnimations(R.anim.activity_enter_in,
					R.anim.activity_enter_out);
		} else if (animStatus == -1) {
			ft.setCustomAnimations(R.anim.activity_exit_in,
					R.anim.activity_exit_out);
		}

		// 改变当前Fragment与父类Fragment
		if (parentFragment != null) {
			parentFragment.hided();
			ft.hide(parentFragment);
		}
		// Adds the fragment only once; later visits just show it.
		if (!currentFragment.isAdded) {
			ft.add(R.id.wskh_frame, currentFragment);
		}
		ft.show(currentFragment);
		currentFragment.showed();
		// 改变步骤条
		gdzkActivity.updateStep(currentTask.getStepEnName(),
				currentTask.getIndex());

		// 提交事务
		ft.commitAllowingStateLoss();
		// 滚动到顶部
		gdzkActivity.findViewById(R.id.scrollView).scrollTo(0, 0);
		gdzkActivity.gdzkAppname.setText(currentTask.getStepCHName());
	}

	private boolean businessAct() {
		return currentFragment.validation();
	}

	/**
	 * Creates by reflection, so each step class needs an accessible no-argument constructor; any
	 * creation failure is rethrown as a RuntimeException.
	 */
	private void createFragment(Class<?> cls, int index) {
		if (fragments[index] == null) {
			try {
				currentFragment = (GdzkBaseFragment) cls.newInstance();
				fragments[index] = currentFragment;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		} else {
			currentFragment = fragments[index];
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled; its public methods carry the same names as
	 * the strings passed to execute().
	 */
	class DataSubmitThread extends InterruptThread {

		public DataSubmitThread(Context context) {
			super(context);
			setShowProgress(true);
			setCancelable(false);
		}

		/**
		 * 上一步
		 */
		public void preStep() {
			// initStep() makes the previous step's fragment current; the task pointer and the
			// screen change only after that succeeds.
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
		 * 下一步
		 */
		public void nextStep() {
			updateProgress(gdzkActivity.getString(R.string.txt_save_tip));
			// If dataSave() returns false, nothing advances.
			if (currentFragment.dataSave(uiHandler, this)) {
				try {
					if (Config.IS_USE_CERT) {
					}
				} catch (Exception ex) {
					// On a save failure, a code-5 message is sent and the step stays put.
					MsgBuilder.sendMsg(
							uiHandler,
							5,
							gdzkActivity.getString(R.string.txt_bcyc) + "["
									+ ex.getMessage() + "]");
					return;
				}
				// currentTask advances before goStep(). goStep() moves it back to the step shown if
				// the target step fails to load.
				StepTask shownTask = currentTask;
				currentTask = currentTask.getNextTask();
				goStep(shownTask);
			}
		}

		/**
		 * 直接跳转到指定步骤. 1.校验数据 2.调用接口
		 */
		public void goStep(StepTask shownTask) {
			// On success the switch is posted to uiHandler; on failure initStep() has already
			// restored currentFragment.
			if (initStep(currentTask)) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						go(1);
					}
				});
			} else {
				currentTask = shownTask;
			}
		}

		/**
		 * Makes the task's fragment current and loads its data once. A fragment that is already
		 * added keeps its data and returns true even when it is reached by a jump.
		 */
		private boolean initStep(StepTask task) {
			boolean result = false;

			// Remembers the fragment being left, so go() can hide it or a failed load can restore
			// it.
			parentFragment = currentFragment;
			createFragment(task.getCls(), task.getIndex());

			// 如果不是新创建的Fragment则不重新初始化数据.即使Step是跳转的时候也不能重新加载数据
			if (!currentFragment.isAdded) {// 需要初始化StepData数据
				updateProgress(gdzkActivity.getString(R.string.txt_pre_tip));
				JSONObject initData = GdzkStepData.loadStep(task.getStepEnName(), Config.gdzkKhh);
				// Without a successful initial load the step is abandoned: an error message is
				// sent, the fragment being left is current again and false is returned.
				if (initData.optBoolean("success")) { // 从接口成功加载初始数据
					currentFragment.initData = initData;
				} else {
					MsgBuilder.sendMsg(
							uiHandler,
							5,
							gdzkActivity.getString(R.string.txt_bcyc) + "\n["
									+ initData.optString("note") + "]");
					currentFragment = parentFragment;
					return result;
				}

				// 加载当前步骤数据
				JSONObject stepDataJson = GdzkStepData.loadStepData(task.getStepEnName(), Config.gdzkKhh);

				// stepData is set only on success and is taken from the key named after the step;
				// for step "x" it reads key "x". Otherwise it is left unchanged.
				if (stepDataJson.optBoolean("success", false)) {
					currentFragment.stepData = stepDataJson.optJSONObject(task
							.getStepEnName());
				}

				currentFragment.stepName = task.getStepEnName();
			}
			result = true;
			return result;
		}

		/**
		 * 股东卡提交.
		 */
		public void finishSubmit() {
			// The final save and commit use the same Config.gdzkKhh as the step loads.
			if (currentFragment.dataSave(uiHandler, this)) {
				JSONObject jo = GdzkStepData.commitStep(Config.gdzkKhh);
				if (jo.optBoolean("success")) {
					// 提交成功，显示下一步
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// The step after submission is shown without any GdzkStepData load.
							currentTask = currentTask.getNextTask();
							parentFragment = currentFragment;
							createFragment(currentTask.getCls(),
									currentTask.getIndex());
							go(1);
						}
					});
				} else {
					// Failure is reported through the activity rather than uiHandler, and
					// currentTask does not move.
					MsgBuilder.sendMsg(gdzkActivity, 5, jo.optString("note"));
				}
			}
		}
	}
}
