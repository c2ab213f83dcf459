/*
 * Builds a dialog with its own layout from settings collected by a builder. Builder writes the
 * message, button texts and listeners into one AlertParams holder, and create() wraps that holder
 * in an AlertDialogv2. The dialog reads the holder only in onCreate, after its layout is inflated.
 * A button appears only if a listener was given, and the button styling depends on whether one or
 * both are shown.
 */
package cn.com.selmelin.android.wskh.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.selmelin.android.wskh.R;

/**
 * AlertDialog Encapsulation
 * @Use:
 *  try{
            AlertDialogv2.Builder build = new AlertDialogv2.Builder(this);
            Dialog login = build.setMessage(常量)
                  .setPositiveButton(常量,new  OnClickListener())
                  .setNegativeButton(常量,new  OnClickListener())
                  .setDismissListener(new OnDismissListener())
                  .create();
          login.setCancelable(false);//不可用Back取消
          login.setCanceledOnTouchOutside(false);//不可点击外部取消
          login.show();
       } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
 * 
 *
 */
public class AlertDialogv2 extends android.app.AlertDialog {
  TextView tvMsg;
  AlertParams params;
	/**
	 * Create AlertDialog
	 * @param params
	 */
	private AlertDialogv2(AlertParams params) {
		// The builder's context becomes the dialog's context; params is kept because the views it
		// fills do not exist until onCreate inflates the layout.
		super(params.context);
		this.params = params;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Replaces the standard AlertDialog content with this layout, so tip_text, btn_qr and
		// btn_qx must exist in it or the lookups below return null.
		setContentView(R.layout.alertv2_layout);
		tvMsg = findViewById(R.id.tip_text);
		Button btnQr = findViewById(R.id.btn_qr);//确认
		Button btnQx = findViewById(R.id.btn_qx);//取消
		//根据传入的参数修改View
		if(params.mPositiveButtonListener!=null){
			btnQr.setText(params.mPositiveButtonText);
			btnQr.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking does not dismiss the dialog here, so the listener must call dismiss
					// itself; it receives 1 as which.
					params.mPositiveButtonListener.onClick(AlertDialogv2.this,1);
				}
			});
		}else{
			btnQr.setVisibility(View.GONE);
		}
		if(params.mNegativeButtonListener!=null){
			btnQx.setText(params.mNegativeButtonText);
			btnQx.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The negative listener receives 0 as which, not a DialogInterface BUTTON_
					// constant.
					params.mNegativeButtonListener.onClick(AlertDialogv2.this,0);
				}
			});
		}else{
			btnQx.setVisibility(View.GONE);
		}
		// The paired left and right backgrounds are used only when both buttons are visible; a
		// single button keeps the layout's own background.
		if((params.mPositiveButtonListener!=null) && (params.mNegativeButtonListener!=null)){
			btnQr.setBackgroundResource(R.drawable.btn_alert_right_bg);
			btnQr.setPadding(15, 15, 15, 15);
			
			btnQx.setBackgroundResource(R.drawable.btn_alert_left_bg);
			btnQx.setPadding(15, 15, 15, 15);
		}
		// A message that was never set is null here, and the TextView then shows empty text.
		tvMsg.setText(params.msg);
	}

	public static class Builder {
		private AlertParams params;

		/**
		 * The context is stored first because the int overloads below resolve resource ids as soon
		 * as they are called.
		 */
		public Builder(Context context) {
			params = new AlertParams();
			params.context = context;
		}

		public AlertDialogv2.Builder setMessage(CharSequence message) {
			params.msg = message;
			return this;
		}

		public AlertDialogv2.Builder setMessage(int message) {
			// The id is resolved at once, so a bad id throws Resources.NotFoundException here
			// rather than at show time.
			params.msg = params.context.getString(message);
			return this;
		}

		/**
		 * Calling a setter again replaces the earlier text and listener for that button.
		 */
		public AlertDialogv2.Builder setPositiveButton(int textId,
				final DialogInterface.OnClickListener listener) {
			params.mPositiveButtonText = params.context.getString(textId);
			params.mPositiveButtonListener = listener;
			return this;
		}

		public AlertDialogv2.Builder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
			params.mPositiveButtonText = text;
			params.mPositiveButtonListener = listener;
			return this;
		}

		public AlertDialogv2.Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
			params.mNegativeButtonText = params.context.getString(textId);
			params.mNegativeButtonListener = listener;
			return this;
		}

		public AlertDialogv2.Builder setNegativeButton(CharSequence text,final DialogInterface.OnClickListener listener) {
			params.mNegativeButtonText = text;
			params.mNegativeButtonListener = listener;
			return this;
		}

		/**添加销毁事件**/
		public AlertDialogv2.Builder setDismissListener(DialogInterface.OnDismissListener listener){
			params.mOnDismissListener = listener;
			return this;
		}
		/**
		 * Back and outside-touch cancelling are enabled by default; callers who need otherwise
		 * change them on the returned dialog, as the usage note does.
		 */
		public AlertDialog create() {
			AlertDialog dialog = new AlertDialogv2(params);
			dialog.setCancelable(true);// 点击返回键取消。
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(params.mOnCancelListener);
			dialog.setOnDismissListener(params.mOnDismissListener);
			return dialog;
		}
	}

	/**
	 * Plain mutable holder passed by reference from the builder to each dialog it creates.
	 */
	private static class AlertParams {
		
		Context context;
		CharSequence msg;
		CharSequence mPositiveButtonText;
		CharSequence mNegativeButtonText;
		
		DialogInterface.OnClickListener mPositiveButtonListener;
		DialogInterface.OnClickListener mNegativeButtonListener;
		DialogInterface.OnCancelListener mOnCancelListener;
		DialogInterface.OnDismissListener mOnDismissListener;
		
	}

}
