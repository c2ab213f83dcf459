/*
 * Builds an alert whose only button, labelled 确定, has no listener, so pressing it just dismisses
 * the dialog; touching outside does not close it.
 */
package cn.com.selmelin.android.wskh.common.dialog;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The alert the screens show for message 5: its text and one confirm button that closes it.
 */
public class AlertDialogv1 extends android.app.AlertDialog {

	public AlertDialogv1(Context context) {
		super(context);
		setButton(BUTTON_POSITIVE, "确定", (DialogInterface.OnClickListener) null);
		setCanceledOnTouchOutside(false);
	}
}
