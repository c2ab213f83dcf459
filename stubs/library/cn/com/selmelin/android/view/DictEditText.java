// Stand-in for the maker's library view cn.com.selmelin.android.view.DictEditText:
// an EditText whose value is chosen from its DataAdapter's code list.
package cn.com.selmelin.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.selmelin.android.widget.dict.DataAdapter;
import cn.com.selmelin.android.widget.dict.DictData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list is loaded once, off the UI thread, by the adapter's setDataList, when first needed: a
 * tap (which then shows the list to choose from) or setCode (which then shows the code's note).
 * A failed load is tried again next time. The text is the chosen note, getCode() its code.
 */
public class DictEditText extends EditText {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private DataAdapter adapter;
	private List<DictData> dataList;
	private boolean loading;
	private boolean showWhenLoaded;
	private String code;

	public DictEditText(Context context) {
		this(context, null);
	}

	public DictEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dataList != null) {
					showList();
				} else {
					showWhenLoaded = true;
					load();
				}
			}
		});
	}

	public void setDataAdapter(DataAdapter adapter) {
		this.adapter = adapter;
		this.dataList = null;
	}

	public String getCode() {
		return code;
	}

	/** Sets the code; its note becomes the text once the list is loaded (an unknown code keeps the text). */
	public void setCode(String code) {
		this.code = code;
		if (code == null || code.length() == 0) {
			setText("");
		} else if (dataList != null) {
			showNoteOfCode();
		} else {
			load();
		}
	}

	private void showNoteOfCode() {
		for (DictData d : dataList) {
			if (d.getCode() != null && d.getCode().equals(code)) {
				setText(d.getNote());
				return;
			}
		}
	}

	private void load() {
		if (adapter == null || loading) {
			return;
		}
		loading = true;
		final DataAdapter source = adapter;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<DictData> list = new ArrayList<DictData>();
				boolean ok;
				try {
					ok = source.setDataList(list, new HashMap<String, Object>());
				} catch (RuntimeException e) {
					e.printStackTrace();
					ok = false;
				}
				final boolean loaded = ok;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (source != adapter) {
							return;
						}
						boolean show = showWhenLoaded;
						showWhenLoaded = false;
						if (!loaded) {
							if (show) {
								Toast.makeText(getContext(), "数据加载失败,请重试", Toast.LENGTH_SHORT).show();
							}
							return;
						}
						dataList = list;
						if (code != null && code.length() > 0) {
							showNoteOfCode();
						}
						if (show) {
							showList();
						}
					}
				});
			}
		}, "DictEditText-load").start();
	}

	private void showList() {
		String[] notes = new String[dataList.size()];
		for (int i = 0; i < notes.length; i++) {
			notes[i] = dataList.get(i).getNote();
		}
		new AlertDialog.Builder(getContext())
				.setTitle(getHint())
				.setItems(notes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DictData chosen = dataList.get(which);
						code = chosen.getCode();
						setText(chosen.getNote());
						dialog.dismiss();
					}
				})
				.create().show();
	}
}
