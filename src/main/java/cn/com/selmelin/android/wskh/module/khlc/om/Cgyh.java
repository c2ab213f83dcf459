/*
 * Holds one bank from the server list together with the views built for it, so screen code can go
 * from a bank to its grid, form field and agreement link. The server data fills the annotated
 * fields; DHYH and the view fields are set on the client.
 */
package cn.com.selmelin.android.wskh.module.khlc.om;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A depository bank of the server's "cgyhArr" (only the @Expose fields are read from it), with the
 * views of the bank grid and of its form.
 */
public class Cgyh {

	/**
	 * The generic list type for deserializing the whole bank array at once; the anonymous
	 * TypeToken subclass keeps List<Cgyh> available at run time.
	 */
	public static final Type _type = new TypeToken<List<Cgyh>>() {
	}.getType();

	/** 银行代码 */
	@Expose
	public String YHDM;
	/** 银行名称 */
	@Expose
	public String YHMC;
	/** 开户提示, confirmed before the bank is chosen */
	@Expose
	public String KHTS;
	/** 存管协议标题, the text signed for the agreement */
	@Expose
	public String XYBT;

	/** Listed in the step's dhyhParams: the bank's form asks for the bank card number. */
	public boolean DHYH;

	/** The bank grid and its fold label. */
	public LinearLayout llCgyhArea;
	public TextView tvCgyhMore;

	/** The form's agreement link; its tag is the agreement id once the agreement was shown. */
	public TextView tvCgxy;
	/** The form's bank card number field (DHYH banks only). */
	public EditText etYhzh;

	/**
	 * Returns the bank code, YHDM.
	 */
	public String getCode() {
		return YHDM;
	}
}
