/*
 * Hosts a multi-step account-opening flow whose steps are driven by a GdzkControl created in
 * onCreate, which holds the current task and current fragment. Button handlers and the back key
 * route through that controller, while back(View) and updateStep decide per step whether going
 * back is allowed or shown. Step data arrives as JSON, is merged into gdzklcData.stepData, and
 * shared sections are copied into typed fields that fragments and back(View) read.
 * onSaveInstanceState stores the merged JSON, khh and current step name, and
 * onRestoreInstanceState rebuilds the data and jumps to the saved step. A headset broadcast
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.BaseV4Activity;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.widget.dialog.CustomDialog;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.HeadsetReceiver;
import cn.com.selmelin.android.wskh.common.StepTask;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv1;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv2;
import cn.com.selmelin.android.wskh.common.dialog.ProgressDailogv1;
import cn.com.selmelin.android.wskh.module.zkkhlc.om.GdzklcData;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkKhhyzFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkSpjzFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkSqjgFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkYhxxFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkZqzhFragment;
import cn.com.selmelin.android.wskh.module.zkkhlc.ui.GdzkZsglFragment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网上开户流程
 * 
 * 
 */
public class GdzkActivity extends BaseV4Activity {

	@InjectView(R.id.gdzk_appname)
	public TextView gdzkAppname;
	
	/**
	 * 流程图片
	 */
	@InjectView(R.id.step)
	ImageView ivStep;
	
	/**
	 * 顶部流程
	 */
	@InjectView(R.id.flow_bar)
	View flowBar;
	
	/**
	 * 返回键
	 */
	@InjectView(R.id.btn_wskh_back)
	View btnBack;
	
	/**
	 * Replaced wholesale by reNewStepData; onSaveInstanceState tolerates a null stepData inside
	 * it.
	 */
	public GdzklcData gdzklcData = new GdzklcData();
	public GdzkControl stepManager;
	/**
	 * Starts true and is set false only when a step payload contains a jbzl section; nothing in
	 * this class sets it back to true.
	 */
	public boolean newYx = true;
	HeadsetReceiver headsetReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 默认隐藏软键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// 保持屏幕像亮、不锁屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.gdzk_khlc_activity);
		
		// Created before any step is shown, because both the first-step call below and
		// onRestoreInstanceState, which runs after onCreate, use it.
		stepManager = new GdzkControl(this);
		
		AndroidSecurity.getInstance(this);
		
		// On recreation the first step is not shown here, so onRestoreInstanceState alone picks
		// which step to show.
		if (savedInstanceState != null) {
			// 数据在 onRestoreInstanceState 中恢复
		} else {
			stepManager.showFirstStep();
		}
		
		// 注册耳机监听
		IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		headsetReceiver = new HeadsetReceiver();
		// Stays paired with unregisterReceiver in onDestroy; unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		registerReceiver(headsetReceiver, headsetFilter);
	}
	
	 /**
	  * Takes a View so it fits the android:onClick signature; back(View) calls it with null.
	  */
	 public void prevStep(View v) {
		 stepManager.prevStep();
	 }
	 
	 public void nextStep(View v) {
		 stepManager.nextStep();
	 }
	 
	 public void goStep(String stepName) {
		 stepManager.goStep(stepName);
	 }
	 
	 /**
	  * The view is disabled around finishStep and enabled again after a one second pause on a
	  * thread of its own, so the main thread stays free.
	  */
	 public void finishStep(final View v) {
		 v.setEnabled(false);
		 stepManager.finishStep();
		 new Thread(new Runnable() {
			 @Override
			 public void run() {
				 try {
					 Thread.sleep(1000);
				 } catch (InterruptedException e) {
					 e.printStackTrace();
				 }
				 runOnUiThread(new Runnable() {
					 @Override
					 public void run() {
						 v.setEnabled(true);
					 }
				 });
			 }
		 }).start();
	 }
	 
	 /**
	  * 在运行态替换当前 Fragment
	  * @param stepName
	  * @param frag
	  */
	 public void setStepFragment(String stepName, GdzkBaseFragment frag) {
		StepTask task = stepManager.getCurrentTaskByEnName(stepName);
		try {
			// The fragment is built reflectively through the no-argument constructor of the task's
			// class, and only the controller's references change here; if instantiation throws,
			// neither currentFragment nor currentTask changes.
			stepManager.currentFragment = (GdzkBaseFragment)task.getCls().newInstance();
			stepManager.currentTask = task;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	 }
	 
	public void reNewStepData(JSONObject bzhcJson, String khh) {
		// All earlier data, typed fields included, is discarded before merging, so nothing carries
		// over from a previous khh.
		gdzklcData = new GdzklcData();
		gdzklcData.khh = khh;
		gdzklcData.stepData = new JSONObject();
		
		setStepData(bzhcJson);
	}
	
	public void setStepData(JSONObject bzhcJson) {
		// Shallow merge: each top-level key overwrites any same-named entry in stepData, and keys
		// absent from bzhcJson are kept. Example: stepData {jbzl:A, spjz:B} merged with {jbzl:C}
		// gives {jbzl:C, spjz:B}.
		Iterator<String> it = bzhcJson.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				gdzklcData.stepData.put(key, bzhcJson.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// 处理公用数据
		JSONObject o = bzhcJson.optJSONObject("yxcj");
		if (o != null){
			gdzklcData.YXSTR = o.optJSONArray("YXSTR");
		}
		
		o = bzhcJson.optJSONObject("jbzl");
		if (o != null) {//基本资料步骤
			gdzklcData.khxm = o.optString("KHXM");
			gdzklcData.zjbh = o.optString("ZJBH");
			gdzklcData.zjdz = o.optString("ZJDZ");
			gdzklcData.xb = o.optString("XB");
			gdzklcData.zjyxq = o.optString("ZJYXQ");
			gdzklcData.csrq = o.optString("CSRQ");
			gdzklcData.mzdm = o.optString("MZDM");
			gdzklcData.csrq = o.optString("CSRQ");
			gdzklcData.zjfzjg = o.optString("ZJFZJG");
			gdzklcData.xl = o.optString("XL");
			
			gdzklcData.yyb = o.optString("YYB");
			gdzklcData.yybmc = o.optString("YYBMC");
			
			newYx = false;
		}
		o = bzhcJson.optJSONObject("spjz");
		if (o != null) {//视频见证
			gdzklcData.khsp = o.optString("KHSP");
			gdzklcData.userid = o.optString("JZR");
			// Any spjz section sets sptg to true; from then on back(View) does nothing on
			// GdzkSpjzFragment unless Config.allowSpjzBack is set.
			gdzklcData.sptg = true;
		}
		o = bzhcJson.optJSONObject("zsgl");
		if (o != null) {//证书管理
			gdzklcData.SN = o.optString("SN");
			gdzklcData.DN = o.optString("DN");
			gdzklcData.CKH = o.optString("CKH");
			gdzklcData.SQM = o.optString("SQM");
		}
	}
	
	public void updateStep(String stepName, int index) {
		// The image and flow bar are reset to visible first because the yhyz and sjyz branch sets
		// them GONE, and later steps would otherwise stay hidden; INVISIBLE keeps the back
		// button's space in the layout, GONE removes the bar and image from it.
		ivStep.setVisibility(View.VISIBLE);
		flowBar.setVisibility(View.VISIBLE);
		// Example: step zqzh with Config.allowZqzhBack false gives an invisible back button, and
		// the same flag makes back(View) ignore presses on GdzkZqzhFragment; zsgl hides the button
		// regardless of any flag.
		if ("zqzh".equals(stepName) && !Config.allowZqzhBack){ // 证券账户
			btnBack.setVisibility(View.INVISIBLE);
		} else if ("zsgl".equals(stepName)){
			btnBack.setVisibility(View.INVISIBLE);
		} else if ("yhyz".equals(stepName) || "sjyz".equals(stepName)) {
			ivStep.setVisibility(View.GONE);
			btnBack.setVisibility(View.INVISIBLE);
			flowBar.setVisibility(View.GONE);
		} else {
			btnBack.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Requires stepManager.currentTask to be set, since its step name and index are read directly.
	 */
	public void updateCurrentStep() {
		updateStep(stepManager.currentTask.getStepEnName(),
				stepManager.currentTask.getIndex());
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// ret stays false for the back key, and super.onKeyDown runs only for other keys, so the
		// default back handling never runs from here.
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 如果是客户号验证 返回键 直接退出
			if (stepManager.currentFragment instanceof GdzkKhhyzFragment) {
				finish();
				break;
			}
			new AlertDialogv2.Builder(this).
				setMessage(R.string.txt_zzkhsq).
				setPositiveButton(R.string.txt_zzkhsq_s, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//直接调用重新开户
						Intent i = new Intent(GdzkActivity.this, GdzkActivity.class);
						AnimationsUtil.startAnimActivity(GdzkActivity.this, i);
						AnimationsUtil.finishAnimActivity(GdzkActivity.this);
					}
				}).
				setNegativeButton(R.string.txt_zzkhsq_f, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).
				create().show();

			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	@Override
	public void back(View v) {
		// Checks run in order and the first match wins; the empty branches swallow the press.
		// Example: GdzkSpjzFragment with sptg false falls through to prevStep, while with sptg
		// true and allowSpjzBack false nothing happens.
		if (stepManager.currentFragment instanceof GdzkKhhyzFragment || stepManager.currentFragment instanceof GdzkSqjgFragment) {
			finish();
		} else if (stepManager.currentFragment instanceof GdzkYhxxFragment) {
			// From GdzkYhxxFragment, back restarts the whole flow instead of stepping back.
			Intent i = new Intent(this, GdzkActivity.class);
			AnimationsUtil.startAnimActivity(this, i);
			AnimationsUtil.finishAnimActivity(this);
		}else if (stepManager.currentFragment instanceof GdzkZqzhFragment && !Config.allowZqzhBack) {
		}else if (stepManager.currentFragment instanceof GdzkSpjzFragment && gdzklcData.sptg && !Config.allowSpjzBack) {
		}else if (stepManager.currentFragment instanceof GdzkZsglFragment) {
			//如果在证书管理页，不让返回
		} else {
			prevStep(null);
		}
	}

	/**
	 * Factory overrides of BaseV4Activity that supply this flow's progress and alert dialog
	 * classes.
	 */
	@Override
	protected ProgressDialog constructProgressDialog() {
		return new ProgressDailogv1(this);
	}

	@Override
	protected AlertDialog constructAlertDialog() {
		return new AlertDialogv1(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		LogUtils.d(getClass().getName() + "-->" + "onRestoreInstanceState");
		if (savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState.
			String bzhcJsonStr = savedInstanceState.getString("bzhcJson");
			JSONObject bzhcJson = null;
			if (bzhcJsonStr != null) {
				try {
					bzhcJson = new JSONObject(bzhcJsonStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			String khh = savedInstanceState.getString("khh");
			// Data is rebuilt only when a khh was saved.
			if (khh != null) {
				reNewStepData(bzhcJson, khh);
			}

			String stepName = savedInstanceState.getString("stepName");
			// The literal is the receiver of endsWith, so this tests whether stepName is a suffix
			// of "yxcj": "yxcj" does nothing, "khyz" shows the first step, and another name such
			// as "zqzh" goes through goStep.
			if ("yxcj".endsWith(stepName)) {
				
			} else if ("khyz".endsWith(stepName)) {
				stepManager.showFirstStep();
			} else {
				stepManager.goStep(stepName);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogUtils.d(getClass().getName() + "-->" + "onSaveInstanceState");
		// The merged step data is saved as one JSON string; when it is null the key is not
		// written, and restoring then reads no bzhcJson.
		if (gdzklcData.stepData != null) {
			outState.putString("bzhcJson", gdzklcData.stepData.toString());
		}
		outState.putString("khh", gdzklcData.khh);
		
		// Requires stepManager.currentTask to be non-null when state is saved.
		outState.putString("stepName", stepManager.currentTask.getStepEnName());
	}
	
	public void help(View view) {
		CustomDialog dialog = new CustomDialog(this, R.layout.html_layout,
			new CustomDialog.DialogCreateListener() {
				@Override
				public void onCreate(LinearLayout contentRootView) {
					// The WebView is looked up in the content root that the dialog passes to this
					// callback, then given zoom support.
					WebView webView = contentRootView
							.findViewById(R.id.html_view);
					// 启用内置缩放装置
					webView.getSettings().setBuiltInZoomControls(true);
					// 支持缩放
					webView.getSettings().setSupportZoom(true);
				}
			});
		dialog.setSizePercent(1f, 0.8f);
		dialog.setTitleText("帮助");
		dialog.setTitleIcon(R.drawable.text_icon);
		
		dialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.d("移除耳机监听");
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(headsetReceiver);
	}
}
