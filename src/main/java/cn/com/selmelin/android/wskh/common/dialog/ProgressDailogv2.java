/*
 * Configures an indeterminate spinner with a default loading text that cannot be dismissed by
 * touching outside.
 */
package cn.com.selmelin.android.wskh.common.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

/**
 * The portal's progress dialog: a spinner with the worker's text that leaves the page behind it
 * undimmed.
 */
public class ProgressDailogv2 extends ProgressDialog {

	public ProgressDailogv2(Context context) {
		super(context);
		setProgressStyle(STYLE_SPINNER);
		setIndeterminate(true);
		setCanceledOnTouchOutside(false);
		setMessage("加载中...");
		// Clearing FLAG_DIM_BEHIND on the dialog's window keeps the page behind at full
		// brightness.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
}
