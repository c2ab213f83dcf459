// Stand-in for the maker's library class cn.com.selmelin.android.tools.validation.SimpleValidation:
// checks a field's text against SimpleValidationType rules or a caller's SimpleValidationMethod.
package cn.com.selmelin.android.tools.validation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;

/**
 * The rules are checked in the order given and the check stops at the first that fails; the
 * failure's note names the field. With showNote the note is shown as a short Toast on the main
 * thread. The form with a ValidationResult runs the caller's method only while that result still
 * passes (one note per field), merging what the method reports into it.
 */
public class SimpleValidation {

	private static final int[] SFZH_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String SFZH_CHECK_CODES = "10X98765432";

	/** The view's text against the rules. */
	public static ValidationResult validation(TextView view, boolean showNote, String name,
			SimpleValidationType... types) {
		ValidationResult result = check(textOf(view), null, name, types);
		show(view, showNote, result);
		return result;
	}

	/** The first view's text against the rules; EQUALS compares it with the second view's. */
	public static ValidationResult validation(TextView view, TextView other, boolean showNote, String name,
			SimpleValidationType... types) {
		ValidationResult result = check(textOf(view), textOf(other), name, types);
		show(view, showNote, result);
		return result;
	}

	/** A text against the rules; nothing is shown. */
	public static ValidationResult validation(String text, String name, SimpleValidationType... types) {
		return check(text == null ? "" : text, null, name, types);
	}

	/** Runs the caller's rule on the view's text while result still passes; returns result. */
	public static ValidationResult validation(TextView view, boolean showNote, ValidationResult result,
			SimpleValidationMethod method) {
		if (!result.success) {
			return result;
		}
		ValidationResult own = new ValidationResult();
		method.validation(view, textOf(view), own);
		show(view, showNote, own);
		result.merge(own);
		return result;
	}

	private static ValidationResult check(String text, String other, String name, SimpleValidationType... types) {
		for (SimpleValidationType type : types) {
			switch (type) {
			case REQUIRED:
				if (text.trim().length() == 0) {
					return new ValidationResult(false, "请输入" + name);
				}
				break;
			case EQUALS:
				if (other == null) {
					throw new IllegalArgumentException("EQUALS needs a second field");
				}
				if (!text.equals(other)) {
					return new ValidationResult(false, name + "不一致");
				}
				break;
			case SFZH:
				if (!isSfzh(text)) {
					return new ValidationResult(false, name + "格式不正确");
				}
				break;
			}
		}
		return new ValidationResult();
	}

	private static boolean isSfzh(String id) {
		if (id.length() != 18) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			char c = id.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			sum += (c - '0') * SFZH_WEIGHTS[i];
		}
		return Character.toUpperCase(id.charAt(17)) == SFZH_CHECK_CODES.charAt(sum % 11);
	}

	private static String textOf(TextView view) {
		CharSequence text = view.getText();
		return text == null ? "" : text.toString();
	}

	private static void show(TextView view, boolean showNote, ValidationResult result) {
		if (!showNote || result.success) {
			return;
		}
		final Context context = view.getContext();
		final String note = result.note;
		Runnable toast = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, note, Toast.LENGTH_SHORT).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			toast.run();
		} else {
			new Handler(Looper.getMainLooper()).post(toast);
		}
	}
}
