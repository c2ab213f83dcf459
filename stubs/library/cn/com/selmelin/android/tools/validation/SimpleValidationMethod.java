// Stand-in for the maker's library interface cn.com.selmelin.android.tools.validation.SimpleValidationMethod:
// a caller's own rule; it merges a failed ValidationResult into svd when the text breaks it.
package cn.com.selmelin.android.tools.validation;

import android.widget.TextView;

import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;

public interface SimpleValidationMethod {
	void validation(TextView v, String text, ValidationResult svd);
}
