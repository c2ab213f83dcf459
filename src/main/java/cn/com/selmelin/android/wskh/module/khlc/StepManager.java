/*
 * Drives the step screens of KhlcActivity as fragments held in an array that lines up with the
 * step name resources and fragmentsClass, all indexed by the shared index field. Moves that need
 * server work run in a DataSubmitThread with a non-cancelable progress dialog: the worker
 * validates or saves, loads the target step's data, then posts go to the UI thread to swap
 * fragments. Fragments are made on first use and reused afterwards, and a step's server data loads
 * only while its fragment is not yet added.
 */
package cn.com.selmelin.android.wskh.module.khlc;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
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
 * Step状态管理器
 */
public class StepManager {
    /**
     * Positions match the step name arrays: 0 is the sjyz fragment and 10 the sqjg fragment. Being
     * static, each new manager overwrites it.
     */
    public static Class<?>[] fragmentsClass;
    /**中文名**/
    public String[] fragmentNames;
    /**英文名**/
    public String[] stepNames;
    /**
     * Filled by createFragment on demand; a null slot means the step was never visited.
     */
    public WskhBaseFragment[] fragments;

    public WskhBaseFragment currentFragment = null;
    /**
     * Index of the step shown or being moved to; it is read and written on both the worker and the
     * UI thread.
     */
    public int index = 0;
    private KhlcActivity wskhActivity = null;

    public StepManager(KhlcActivity wskhActivity) {
        this.wskhActivity = wskhActivity;

        initFragment();
    }

    private void initFragment() {
        fragmentNames = wskhActivity.getResources().getStringArray(R.array.step_names);
        stepNames = wskhActivity.getResources().getStringArray(R.array.step_names_en);
        fragments = new WskhBaseFragment[fragmentNames.length];

        fragmentsClass = new Class<?>[]{WskhSjyzFragment.class,
                WskhYxcjFragment.class, WskhJbxxFragment.class, WskhSpjzFragment.class,
                WskhZsglFragment.class, WskhZqzhFragment.class, WskhMmszFragment.class,
                WskhCgzdFragment.class, WskhFxpcFragment.class, WskhHfwjFragment.class,
                WskhSqjgFragment.class};

    }

    /**
     * Shows step 0 at once on the calling thread, without initStep, so no server data is loaded
     * for it.
     */
    public void showFirstStep() {
        index = 0;
        createFragment(index);
        //fragment需要步骤的英文名
        fragments[index].stepName = stepNames[index];
        go(1);
    }

    public void prevStep() {
        // Going back skips validation, while nextStep and finishStep start a worker only when the
        // current fragment validates.
        thread = new DataSubmitThread(wskhActivity);
        thread.execute("preStep");
    }

    public void nextStep() {
        if (businessAct()) {
            thread = new DataSubmitThread(wskhActivity);
            thread.execute("nextStep");
        }
    }

    public void finishStep() {
        if (businessAct()) {
            thread = new DataSubmitThread(wskhActivity);
            thread.execute("finishSubmit");
        }
    }

    /**
     * An unknown name leaves -1, which goStep(int) ignores.
     */
    protected void goStep(String stepname) {
        int stepIndex = -1;
        for (int i = 0; i < stepNames.length; i++) {
            if (stepname.equals(stepNames[i])) {
                stepIndex = i;
                break;
            }
        }
        goStep(stepIndex);
    }

    protected void goStep(int stepIndex) {
        if (stepIndex != -1) {
            // index moves before the worker runs; the old value is passed along so a failed load
            // can restore it.
            int shownIndex = index;
            index = stepIndex;
            thread = new DataSubmitThread(wskhActivity);
            thread.execute("goStep", shownIndex);
        }
    }

    /**
     * 采用fragment显示各个流程
     * 每个fragment都必须要实现WskhBaseFragment
     */
    private void go(int animStatus) {
        // An out-of-range index, such as one past the last step, leaves the screen unchanged.
        if (index < 0 || index >= fragments.length)
            return;

        FragmentTransaction ft = wskhActivity.getSupportFragmentManager().beginTransaction();
        // 1 plays the forward animation, -1 the backward one, any other value none.
        if (animStatus == 1) {
            ft.setCustomAnimations(R.anim.activity_enter_in, R.anim.activity_enter_out);
        } else if (animStatus == -1) {
            ft.setCustomAnimations(R.anim.activity_exit_in, R.anim.activity_exit_out);
        }
        if (currentFragment != null) {
            currentFragment.hided();
            ft.hide(currentFragment);
        }

        currentFragment = fragments[index];
        if (!currentFragment.isAdded)
            ft.add(R.id.wskh_frame, currentFragment);
        ft.show(currentFragment);
        currentFragment.showed();
        wskhActivity.updateStep(fragmentNames[index], index);

        // commitAllowingStateLoss lets the swap commit even after the activity has saved its
        // state, where a plain commit would throw.
        ft.commitAllowingStateLoss();

        // Each new step starts scrolled to the top.
        wskhActivity.findViewById(R.id.scrollView).scrollTo(0, 0);
    }

    /**
     * 业务校验
     */
    private boolean businessAct() {
        return currentFragment.validation();
    }

    private void createFragment(int cindex) {
        if (fragments[cindex] == null) {
            try {
                fragments[cindex] = (WskhBaseFragment) fragmentsClass[cindex].newInstance();
            } catch (Exception e) {
                // A reflection failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 数据提交类
     *
     */
    class DataSubmitThread extends InterruptThread {
        public DataSubmitThread(Context context) {
            super(context);
            setShowProgress(true);
            setCancelable(false);
        }

        /**
         * 回到上一步
         */
        public void preStep() {
            // The data loads on the worker, but index only changes on the UI thread after the load
            // succeeds. Without certificates the step before zqzh is spjz, as nextStep skips zsgl.
            final int prevIndex = !Config.IS_USE_CERT && currentFragment instanceof WskhZqzhFragment
                    ? index - 2 : index - 1;
            if (!initStep(prevIndex)) {
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    index = prevIndex;
                    go(-1);
                }
            });
        }

        /**
         * 提交并进入下一步
         */
        public void nextStep() {
            updateProgress(wskhActivity.getString(R.string.txt_save_tip));
            // A false dataSave stops here with index unchanged.
            if (!currentFragment.dataSave(uiHandler, this)) {
                return;
            }
            int shownIndex = index;
            try{
            	// Without certificates the step after spjz is two ahead: from spjz at 3 the saved
            	// step is stepNames[5] and index is raised twice, to 5.
            	if(Config.IS_USE_CERT) {
            		WskhStepData.saveCurrentStep(stepNames[index+1], wskhActivity.khlcData.sjh);
            	} else {
            		if (currentFragment instanceof WskhSpjzFragment) {
            			WskhStepData.saveCurrentStep(stepNames[index+2], wskhActivity.khlcData.sjh);
            			index++;
            		} else {
            			WskhStepData.saveCurrentStep(stepNames[index+1], wskhActivity.khlcData.sjh);
            		}
            	}
            } catch (Exception e) {
            	// index is still the old value for a failed save, since the increments follow the
            	// save call.
            	MsgBuilder.sendMsg(uiHandler, 5, wskhActivity.getString(R.string.txt_bcyc) + "[" +e.getMessage() + "]");
            	return;
            }

            index++;
            // Calls this worker's own goStep, not the manager's, so loading stays on this thread
            // and a failed load returns to shownIndex.
            goStep(shownIndex);
        }

        /**
         * 进入指定步骤并加载后台数据
         */
        public void goStep(int shownIndex) {
            if (!initStep(index)) {
                // This puts back the step shown before nextStep or a jump moved index.
                index = shownIndex;
                return;
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    go(1);
                }
            });
        }

        /**
         * 初始化步骤，并加载后台数据
         */
        private boolean initStep(int cindex) {
            // Data loads only for a fragment never added; a revisited step keeps the data it got
            // first.
            createFragment(cindex);

            if (!fragments[cindex].isAdded) {
                updateProgress(wskhActivity.getString(R.string.txt_pre_tip));
                JSONObject initData = WskhStepData.loadStep(stepNames[cindex], wskhActivity.khlcData.sjh);
                if (!initData.optBoolean("success")) {
                    MsgBuilder.sendMsg(uiHandler, 5,
                            wskhActivity.getString(R.string.txt_bcyc) +
                                    "\n[" + initData.optString("note")
                                    + "]");
                    return false;
                }
                fragments[cindex].initData = initData;

                // This step's block of the merged data, found by English name; it may be null.
                fragments[cindex].stepData = wskhActivity.khlcData.stepData.optJSONObject(stepNames[cindex]);
                //fragment需要步骤的英文名
                fragments[cindex].stepName = stepNames[cindex];
            }
            return true;
        }

        public void finishSubmit() {
            if (!currentFragment.dataSave(uiHandler, this)) {
                return;
            }
            JSONObject jo = WskhStepData.commitStep("5",
                    wskhActivity.khlcData.sjh);
            // On success the next fragment is created and shown on the UI thread without initStep,
            // so it gets no loaded data.
            if (jo.optBoolean("success")) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        index++;
                        createFragment(index);
                        go(1);
                    }
                });
            } else {
                MsgBuilder.sendMsg(wskhActivity, 5,
                        jo.optString("note"));
            }
        }

    }

    /**
     * Worker of the latest action; each action replaces it with a new one.
     */
    private DataSubmitThread thread;
}
