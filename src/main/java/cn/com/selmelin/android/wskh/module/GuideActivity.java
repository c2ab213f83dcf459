/*
 * Runs a full-screen swipe guide whose pages sit in a ViewFlipper, with a RadioGroup acting as a
 * page indicator. Touch events go to a GestureDetector, and its onFling callback moves the
 * flipper, mIndexHelpPic and the checked radio button together. The radio group needs at least as
 * many children as the flipper. On the last page a button saves the app's version name and an
 * isGuide flag in the "temp" preferences, then opens XwdWebViewActivity and closes the guide.
 * WelcomeActivity reads that flag to skip the guide on later launches.
 */
package cn.com.selmelin.android.wskh.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.xwd.ui.XwdWebViewActivity;

/**
* @ClassName: GuideActivity
* @Description: (引导界面)
*/

public class GuideActivity extends Activity implements GestureDetector.OnGestureListener {
	/** 设置引导帮助 **/
	private GestureDetector detector;
	private ViewFlipper flipper;
	private int mIndexHelpPic = 0;
	RadioGroup rgView;
	Button btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.welcome_glide);
		flipper = findViewById(R.id.viewflipper);
		// The activity is its own gesture listener, and onTouchEvent below feeds it the raw
		// touches.
		detector = new GestureDetector(this, this);
		
		rgView = findViewById(R.id.radio_group);
		btn = findViewById(R.id.btn_ty);

		((RadioButton) rgView.getChildAt(mIndexHelpPic))
				.setChecked(true);
		
		// The button only ends the guide; showing and hiding it is decided in onFling.
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//结束启动图界面
				backToMainDesk();
			}
		});
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal distance over 120 px counts, and velocity is ignored: a drag from x=400
		// to x=250 gives 150, so the guide moves forward.
		if (e1.getX() - e2.getX() > 120) {
			mIndexHelpPic++;

			// Past the last page the increment is undone: with 3 pages, index 2 becomes 3, equals
			// the child count, and returns to 2 with no animation.
			if (mIndexHelpPic == flipper.getChildCount()) {
				--mIndexHelpPic;
			} else {
				// The enter button is visible only while the last page is showing.
				if(mIndexHelpPic==flipper.getChildCount()-1){
					btn.setVisibility(View.VISIBLE);
				}else{
					btn.setVisibility(View.INVISIBLE);
				}
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_left));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out));
				((RadioButton) rgView.getChildAt(mIndexHelpPic))
						.setChecked(true);
				// The index and the indicator are updated before showNext so all three stay in
				// step.
				flipper.showNext();
			}
		} else if (e1.getX() - e2.getX() < -120) {
			// A swipe to the right, with a distance below -120, goes back one page.
			mIndexHelpPic--;
			if (mIndexHelpPic < 0) {
				// At the first page the index is clamped at 0 and nothing moves.
				mIndexHelpPic = 0;
			} else {
				// Back from the last page: the enter button hides again.
				btn.setVisibility(View.INVISIBLE);
				((RadioButton) rgView.getChildAt(mIndexHelpPic))
						.setChecked(true);
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_right));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_out));
				flipper.showPrevious();
			}
		}
		// Every fling is reported as handled, including those below the threshold.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	* @Title: backToMainDesk
	* @Description: (已加载过一次启动图 返回公共站点)
	*/
	private void backToMainDesk() {
		
		String version = "";
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version = pi.versionName;
			SharedPreferences sp = getSharedPreferences("temp", Context.MODE_PRIVATE);
			// commit writes synchronously, and each of the two separate edits does its own write.
			sp.edit().putString("versionName", version).commit();
			//引导页提示
			sp.edit().putBoolean("isGuide", true).commit();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//返回网站主页
		Intent intent = new Intent(this,XwdWebViewActivity.class);
		AnimationsUtil.startAnimActivity(this, intent);
		// Finishing removes the guide from the back stack once the main page opens.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, Back included, gets false, and the base Activity.onKeyDown is not called.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}else{
			return false;
		}
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	LogUtils.d(getClass().getName()+"-->onTouchEvent");
        // The detector decides whether the touch is consumed.
        return detector.onTouchEvent(event);
    }

}
