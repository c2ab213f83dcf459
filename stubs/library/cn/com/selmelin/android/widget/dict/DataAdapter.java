// Stand-in for the maker's library class cn.com.selmelin.android.widget.dict.DataAdapter:
// the source of a DictEditText's code list.
package cn.com.selmelin.android.widget.dict;

import android.content.Context;

import java.util.List;
import java.util.Map;

public abstract class DataAdapter {

	protected Context context;

	public DataAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Fills dataList; called off the UI thread, so it may make requests. Returns false when the
	 * list could not be had.
	 */
	public abstract boolean setDataList(List<DictData> dataList, Map<String, Object> dataExtParams);
}
