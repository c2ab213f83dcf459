// Stand-in for the maker's library class cn.com.selmelin.android.widget.dict.SimpleDictData:
// a code-list entry made of a code and its note (the extra value it is made with is not kept).
package cn.com.selmelin.android.widget.dict;

public class SimpleDictData implements DictData {

	private final String code;
	private final String note;

	/** ext: the entry's extra value; the app's lists pass "". */
	public SimpleDictData(String code, String note, String ext) {
		this.code = code;
		this.note = note;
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
