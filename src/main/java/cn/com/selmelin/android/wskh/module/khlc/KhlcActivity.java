/*
 * Runs the account-opening flow: it shows the step screens, holds the data gathered across steps
 * in khlcData, and decides where the back button and back key lead. Step moves are handed to a
 * StepTaskManager built in onCreate, and setStepData merges server step data into khlcData. The
 * step name, sjh and merged data go into the saved-state bundle and are read back in
 * onRestoreInstanceState, which rebuilds the data before choosing the step. A headset receiver is
 * registered in onCreate and removed in onDestroy.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import cn.com.selmelin.android.wskh.module.khlc.om.KhlcData;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSjyzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSpjzFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhSqjgFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhYxcjFragment;
import cn.com.selmelin.android.wskh.module.khlc.ui.WskhZqzhFragment;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开户流程总控机
 */
public class KhlcActivity extends BaseV4Activity {
    @InjectView(R.id.btn_wskh_back)
    View btnBack;

    @InjectView(R.id.step)
    ImageView ivStep;

    /**
     * Built in onCreate; every step move of this activity goes through it, and back and onKeyDown
     * read its currentFragment.
     */
    public StepTaskManager stepManager;
    /**
     * Starts true and is set false once setStepData receives a jbzl block; nothing here sets it
     * back to true.
     */
    public boolean newYx = true;
    /**
     * Replaced whole by reNewStepData; setStepData fills its fields and merges into its stepData.
     */
    public KhlcData khlcData = new KhlcData();
    HeadsetReceiver headsetReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //软键盘
        getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // 屏幕保持长亮
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.wskh_khlc_activity);
        stepManager = new StepTaskManager(this);
        AndroidSecurity.getInstance(this);

        // On a fresh start the first step is shown here; after recreation onRestoreInstanceState
        // picks the step from the bundle instead.
        if (savedInstanceState == null) {
            stepManager.showFirstStep();
        }
        /**耳机监听***/
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver();
        // Registered on each create and unregistered in onDestroy, so an instance holds one
        // registration.
        registerReceiver(headsetReceiver, intentFilter);
    }

    /**
     * 上一步
     */
    public void prevStep(View v) {
        stepManager.prevStep();
    }

    /**
     * 下一步
     */
    public void nextStep(View v) {
        stepManager.nextStep();
    }

    public void goStep(String stepName) {
        stepManager.goStep(stepName);
    }

    /**
     * 委托开户流程结束
     */
    public void finishStep(final View v) {
        // The button stays disabled for the call plus one second. The pause runs on a thread of
        // its own, so the main thread goes on drawing the disabled button.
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
     * 将当前步骤切换为英文名为stepNameEn的步骤
     */
    public void setStepFragment(String stepNameEn, WskhBaseFragment wskhCurFragment) {
        // Builds a new fragment from the task's class by reflection and sets only the manager's
        // current fragment and task; nothing is displayed. If construction fails the exception is
        // printed and both fields keep their old values.
        StepTask task = stepManager.getCurrentTaskByEnName(stepNameEn);
        try {
            stepManager.currentFragment = (WskhBaseFragment) task.getCls().newInstance();
            stepManager.currentTask = task;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts from an empty KhlcData holding only sjh and an empty stepData, so fields from earlier
     * data do not carry over.
     */
    public void reNewStepData(JSONObject json, String sjh) {
        this.khlcData = new KhlcData();
        khlcData.sjh = sjh;
        khlcData.stepData = new JSONObject();
        setStepData(json);
    }

    /**
     * Copies each top-level key of json into khlcData.stepData, replacing a value stored under the
     * same key, then reads fields from whichever blocks are present; an absent block leaves its
     * fields untouched. khlcData.stepData must be non-null, as reNewStepData ensures.
     */
    public void setStepData(JSONObject json) {
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                khlcData.stepData.put(key, json.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //信息采集
        JSONObject yxcj = json.optJSONObject("yxcj");
        if (yxcj != null) {
            khlcData.YXSTR = yxcj.optJSONArray("YXSTR"); //风险提醒信息
        }

        JSONObject jbzl = json.optJSONObject("jbzl");
        if (jbzl != null) {
            khlcData.khxm = jbzl.optString("KHXM"); //客户姓名
            khlcData.zjbh = jbzl.optString("ZJBH"); //证件号码
            khlcData.zjdz = jbzl.optString("ZJDZ"); //地址
            khlcData.xb = jbzl.optString("XB"); //性别
            khlcData.zjyxq = jbzl.optString("ZJYXQ"); //证件有效期
            khlcData.csrq = jbzl.optString("CSRQ"); //出生日期
            khlcData.mzdm = jbzl.optString("MZDM"); //民族
            khlcData.csrq = jbzl.optString("CSRQ");
            khlcData.zjfzjg = jbzl.optString("ZJFZJG"); //签发机关
            khlcData.xl = jbzl.optString("XL"); //学历
            khlcData.yyb = jbzl.optString("YYB"); //营业部
            khlcData.yybmc = jbzl.optString("YYBMC"); //营业部名称
            newYx = false;
        }
        JSONObject spjz = json.optJSONObject("spjz");
        if (spjz != null) {
            khlcData.khsp = spjz.optString("KHSP"); //客户视频
            khlcData.userid = spjz.optString("JZR"); //见证人
            // sptg records that the spjz block arrived; updateStep and back use it to decide
            // whether spjz can be left backwards.
            khlcData.sptg = true;
        }
        JSONObject zsgl = json.optJSONObject("zsgl");
        if (zsgl != null) {
            khlcData.SN = zsgl.optString("SN");
            khlcData.DN = zsgl.optString("DN");
            khlcData.CKH = zsgl.optString("CKH"); //驱动名称，证书存库号
            khlcData.SQM = zsgl.optString("SQM"); //授权名
        }
        JSONObject fxpc = json.optJSONObject("fxpc");
        if (fxpc != null) {
            khlcData.FXCSNLMC = fxpc.optString("FXCSNLMC"); //风险测试结果
        }
    }

    /**
     * Step标题
     */
    public void updateStep(String stepName, int curIndex) {
        // On index 5 the back button is hidden unless Config.allowZqzhBack; on index 3 it is
        // hidden once sptg is set unless Config.allowSpjzBack; at index 0 its visibility is left
        // as it was; otherwise it is shown.
        if (curIndex == 5 && !Config.allowZqzhBack) {
            btnBack.setVisibility(View.INVISIBLE);
        } else if (curIndex == 3 && !Config.allowSpjzBack && khlcData.sptg) { //视频见证
            btnBack.setVisibility(View.INVISIBLE);
        } else if (curIndex != 0) {
            btnBack.setVisibility(View.VISIBLE);
        }

        // Index 0 hides the image, 1 to 3 use flow_1, 4 to 6 flow_2, 7 and 8 flow_3, 9 and up
        // flow_4; index 5 fails curIndex < 4 and passes curIndex < 7, giving flow_2.
        ivStep.setVisibility(View.VISIBLE);
        if (curIndex == 0) {
            ivStep.setVisibility(View.GONE);
        } else if (curIndex < 4) {
            ivStep.setImageResource(R.drawable.flow_1);
        } else if (curIndex < 7) {
            ivStep.setImageResource(R.drawable.flow_2);
        } else if (curIndex < 9) {
            ivStep.setImageResource(R.drawable.flow_3);
        } else {
            ivStep.setImageResource(R.drawable.flow_4);
        }
    }

    public void updateCurrentStep() {
        this.updateStep(stepManager.currentTask.getStepCHName(), stepManager.currentTask.getIndex());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false for the back key; other keys return what the superclass reports.
        boolean isHandle = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // On the sjyz screen back closes the activity at once; on any other step a dialog asks
            // first.
            if (this.stepManager.currentFragment instanceof WskhSjyzFragment) {
                finish();
            } else {
                AlertDialogv2.Builder builder = new AlertDialogv2.Builder(this);
                builder.setMessage(R.string.txt_zzkhsq)
                        .setPositiveButton(R.string.txt_zzkhsq_s,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    	dialog.dismiss();
                                        // Confirming starts a new KhlcActivity and finishes this
                                        // one, so the flow restarts at the first step with new
                                        // data instead of stepping back.
                                        Intent intent = new Intent(KhlcActivity.this, KhlcActivity.class);
                                        AnimationsUtil.startAnimActivity(KhlcActivity.this, intent);
                                        AnimationsUtil.finishAnimActivity(KhlcActivity.this);
                                    }
                                })
                        .setNegativeButton(R.string.txt_zzkhsq_f,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                builder.create().show();
            }
            break;
        default:
            isHandle = super.onKeyDown(keyCode, event);
            break;
        }
        return isHandle;
    }

    /**
     * 退出当前流程
     */
    @Override
    public void back(View v) {
    	// sjyz and sqjg close the activity and yxcj restarts the flow in a new activity. Any other
    	// step goes back only if leaving it is allowed: zqzh needs Config.allowZqzhBack, and spjz
    	// needs sptg unset or Config.allowSpjzBack. Otherwise the press does nothing.
    	if (this.stepManager.currentFragment instanceof WskhSjyzFragment
                || this.stepManager.currentFragment instanceof WskhSqjgFragment) {
            finish();
        } else if (this.stepManager.currentFragment instanceof WskhYxcjFragment) {
        	Intent intent = new Intent(this, KhlcActivity.class);
            AnimationsUtil.startAnimActivity(this, intent);
            AnimationsUtil.finishAnimActivity(this);
        } else if (!(this.stepManager.currentFragment instanceof WskhZqzhFragment)
                || Config.allowZqzhBack) {
            if (!(this.stepManager.currentFragment instanceof WskhSpjzFragment)
                    || !khlcData.sptg || Config.allowSpjzBack) {
                prevStep(null);
            }
        }
    }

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
            Config.IS_SMSCODE_CLICKED = savedInstanceState.getBoolean("smsCodeStatus");
            String tmpBzhcJson = savedInstanceState.getString("bzhcJson");
            JSONObject bzhcJson = null;
            if (tmpBzhcJson != null) {
                try {
                    bzhcJson = new JSONObject(tmpBzhcJson);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            String sjh = savedInstanceState.getString("sjh");
            // Data is rebuilt only when sjh was saved, and before the step is changed.
            if (sjh != null) {
                this.reNewStepData(bzhcJson, sjh);
            }
            String stepName = savedInstanceState.getString("stepName");
            // endsWith is called on the literal, so these tests ask whether the saved name is a
            // tail of yxcj or sjyz. A yxcj match changes no step, an sjyz match shows the first
            // step, and any other name goes to goStep.
            if (!"yxcj".endsWith(stepName)) {
                if ("sjyz".endsWith(stepName)) {
                    this.stepManager.showFirstStep();
                } else {
                    this.stepManager.goStep(stepName);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.d(getClass().getName() + "-->" + "onSaveInstanceState");

        // stepData is saved as JSON text only when present; sjh is always written, even when null,
        // and the current task must be set because its English name is read.
        if (khlcData.stepData != null) {
            outState.putString("bzhcJson", khlcData.stepData.toString());
        }
        outState.putString("sjh", khlcData.sjh);
        outState.putString("stepName", this.stepManager.currentTask.getStepEnName());
        // onDestroy clears this static flag during recreation, so it is kept in the bundle to
        // survive.
        outState.putBoolean("smsCodeStatus", Config.IS_SMSCODE_CLICKED);
    }

    public void help(View v) {
    	CustomDialog dialog = new CustomDialog(this, R.layout.html_layout, new CustomDialog.DialogCreateListener() {
			@Override
			public void onCreate(LinearLayout contentRootView) {
				WebView mWebView = contentRootView.findViewById(R.id.html_view);
				mWebView.getSettings().setBuiltInZoomControls(true); // 设置显示缩放按钮
				mWebView.getSettings().setSupportZoom(true);          //支持缩放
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
    	// Removes the receiver registered in onCreate and resets IS_SMSCODE_CLICKED so a later
    	// flow starts with it false.
    	unregisterReceiver(headsetReceiver);
    	Config.IS_SMSCODE_CLICKED = false;
    }
}
