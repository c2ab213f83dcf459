/*
 * Runs the splash screen, which decides when to leave it based on network state and static flags
 * in Config. On API 14 and above a background ControlThread polls those flags, which DNS loading,
 * TelnetThread and the retry handler also change. It then either moves on to the guide or the web
 * page, or shows a retry dialog on the UI thread. Below API 14 a one-button AlertDialogv2 explains
 * the version problem and closes the activity.
 */
package cn.com.selmelin.android.wskh.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.util.NetworkUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.app.TelnetThread;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv2;
import cn.com.selmelin.android.wskh.module.xwd.ui.XwdWebViewActivity;

/**
* @ClassName: WelcomeActivity
* @Description: (欢迎界面)
*/

public class WelcomeActivity extends Activity{
	TextView welTipView;
	String versionName = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wskh_welcome);
		welTipView = findViewById(R.id.wel_tip);
		
		// ICE_CREAM_SANDWICH is API level 14.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			//应用初始化
			Thread thread = new Thread(new ControlThread());
			thread.start();
		}else{
			// The device's release string is put into the placeholder of the txt_tip_sdk format.
			String msg = String.format(getResources().getString(R.string.txt_tip_sdk), Build.VERSION.RELEASE);
			AlertDialogv2.Builder build = new AlertDialogv2.Builder(WelcomeActivity.this);
            Dialog noticeDialog = build.setMessage(msg)
                  .setPositiveButton(R.string.txt_zzkhsq_s,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// AlertDialogv2 buttons do not close the dialog themselves, so the
							// handler dismisses it before finishing the activity.
							dialog.dismiss();
							WelcomeActivity.this.finish();
						}
					})
                  .create();
            // Back can still cancel the dialog, because create() leaves it cancelable; cancelling
            // closes only the dialog, not the activity.
            noticeDialog.setCanceledOnTouchOutside(false);
            noticeDialog.show();
		}
		
	} 
	
    	/**
	    * @ClassName: ControlThread
	    * @Description:(控制检查线程)
    	 */
		class ControlThread implements Runnable{
			
			public void run() {
				int netType = NetworkUtil.getNetWorkType(WelcomeActivity.this);
				// A network type of 0 means no network, as the inline note says.
				if(netType == 0){//无网络
					showDialog();
					// The loop spins until DYNAMIC_DNS_IS_WAIT becomes false, which the retry
					// handler does; this thread then ends and the retry starts a new one.
					while(Config.DYNAMIC_DNS_IS_WAIT){
					}
				}else{
					//dns批量加载检测
					while(!Config.DYNAMIC_DNS_IS_RUNFINISH){
					}
					if(Config.DYNAMIC_DNS_IS_PING_FINISH){
						toNextPage();
					}else{
						showDialog();
						while(Config.DYNAMIC_DNS_IS_WAIT){
						}
					}
				}
			}
		}
		/**
		 * @Title: showDialog
		 * @Description: 提示框
		 */
	    private void showDialog() {
	    	// run() executes on the ControlThread, so the dialog has to be built and shown on the
	    	// UI thread.
	    	runOnUiThread(new Runnable() {// 只能在主线中更新UI
				
				@Override
				public void run() {				
					String msg = "网络不给力,请重试";
			        AlertDialog.Builder build = new AlertDialog.Builder(WelcomeActivity.this);
			        Dialog retryDialog = build.setMessage(msg)
			                 .setNegativeButton("退出应用",new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Ends the whole process at once, with exit status 1.
									System.exit(1);
								}
							}).setPositiveButton("重试",new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// RUNFINISH is cleared before the ping so the new
									// ControlThread waits for fresh results, and PING_FINISH is
									// reset to true first.
									Config.DYNAMIC_DNS_IS_RUNFINISH = false;
									Config.DYNAMIC_DNS_IS_PING_FINISH = true;
									new TelnetThread(WelcomeActivity.this).ping();
									// Clearing WAIT after the ping has started releases any older
									// thread still looping on it; a fresh checker then starts.
									Config.DYNAMIC_DNS_IS_WAIT = false;
									Thread thread = new Thread(new ControlThread());
							    	thread.start();
								}
							}).create();
			        retryDialog.setCanceledOnTouchOutside(false);//不可点击外部取消
			        retryDialog.show();
				}
			});
	    }
		
		/**
		 * @Title: toNextPage
		 * @Description: 界面跳转
		 */
		public void toNextPage() {
			//程序初始化完成
			Config.DYNAMIC_DNS_IS_RUNFINISH = false;
			
			// GuideActivity's button stores true here, and the false default on a first launch
			// sends the user to the guide.
			boolean isGuide = getSharedPreferences("temp", Context.MODE_PRIVATE).getBoolean("isGuide", false);
			if(isGuide){
				//返回网站主页
				Intent intent = new Intent(this,XwdWebViewActivity.class);
				AnimationsUtil.startAnimActivity(this, intent);
				
			}else{
				//进入引导页
				Intent intent = new Intent(this,GuideActivity.class);
				AnimationsUtil.startAnimActivity(this, intent);
			}
		}

}
