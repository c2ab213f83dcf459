// Stand-in for the maker's library enum cn.com.selmelin.android.tools.validation.SimpleValidationType:
// the rules SimpleValidation checks.
package cn.com.selmelin.android.tools.validation;

public enum SimpleValidationType {
	/** Not empty (blank counts as empty). Note: "请输入" + name. */
	REQUIRED,
	/** The two fields hold the same text. Note: name + "不一致". */
	EQUALS,
	/** An 18-character resident ID number whose last character is its ISO 7064 MOD 11-2 check digit. Note: name + "格式不正确". */
	SFZH
}
