// Stand-in for the maker's library class cn.com.selmelin.android.widget.dict.SimpleDictData:
// a code-list entry made of a code, its note and an extra value.
package cn.com.selmelin.android.widget.dict;

public class SimpleDictData implements DictData {

	private final String code;
	private final String note;
	/** Extra value of the entry; the app's lists pass "". */
	private final String ext;

	public SimpleDictData(String code, String note, String ext) {
		this.code = code;
		this.note = note;
		this.ext = ext;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getNote() {
		return note;
	}
}
