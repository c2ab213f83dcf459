// Stand-in for the maker's library interface cn.com.selmelin.android.widget.dict.DictData:
// one entry of a code list (a code and the note shown for it).
package cn.com.selmelin.android.widget.dict;

public interface DictData {
	String getCode();

	String getNote();
}
