/*
 * Configures an indeterminate spinner with a default wait text that callers can replace; touching
 * outside does not dismiss it.
 */
package cn.com.selmelin.android.wskh.common.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog of the account-opening screens: a spinner with the worker's text.
 */
public class ProgressDailogv1 extends ProgressDialog {

	public ProgressDailogv1(Context context) {
		super(context);
		setProgressStyle(STYLE_SPINNER);
		setIndeterminate(true);
		setCanceledOnTouchOutside(false);
		setMessage("请稍候...");
	}
}
