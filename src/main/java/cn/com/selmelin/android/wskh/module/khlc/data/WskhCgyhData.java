/*
 * Builds and reads the form for one depository bank. addCgyhView stores the card-number field and
 * the agreement link on the Cgyh, so checkCgyh and getFormJson only work after it has run for that
 * bank. setData rebuilds the form from a saved entry. loadCgxy fetches the agreement over HTTP and
 * turns a response it cannot read into success false with the exception message as note.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.om.Cgyh;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhCgyhThread;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chosen depository bank's form: built under llCgyh as one view tagged with its Cgyh, checked,
 * turned into its CGYHSTR entry {"YHDM","YHMC"[,"YHZH"]} and shown again from a saved entry.
 */
public class WskhCgyhData {

	/**
	 * The bank's CGYHSTR entry: code, name and, for a DHYH bank, the card number typed in.
	 */
	public static JSONObject getFormJson(Cgyh cgyh) throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("YHDM", cgyh.YHDM);
		jo.put("YHMC", cgyh.YHMC);
		// etYhzh is non-null only for a DHYH bank after addCgyhView, so YHZH appears only then;
		// the text is trimmed at both ends.
		if (cgyh.etYhzh != null) {
			jo.put("YHZH", cgyh.etYhzh.getText().toString().trim());
		}
		return jo;
	}

	/**
	 * A DHYH bank needs its card number, and every bank's agreement must have been shown.
	 */
	public static ValidationResult checkCgyh(Context context, Cgyh cgyh) {
		ValidationResult vr = new ValidationResult();
		if (cgyh.etYhzh != null) {
			vr.merge(SimpleValidation.validation(cgyh.etYhzh, true, "银行卡号", SimpleValidationType.REQUIRED));
		}
		// A missing or empty tag means the agreement was never loaded. This check runs only when
		// the card-number check passed, so at most one problem is reported.
		Object xyid = cgyh.tvCgxy.getTag();
		if (vr.success && (xyid == null || xyid.toString().length() == 0)) {
			String note = "请阅读《" + cgyh.XYBT + "》";
			vr.merge(new ValidationResult(false, note));
			// context must be an Activity, or this cast throws.
			MsgBuilder.sendMsg((Activity) context, 5, note);
		}
		return vr;
	}

	/**
	 * Adds the bank's form to llCgyh: its name, the card number field of a DHYH bank and the
	 * agreement link, which loads and shows the bank's agreement.
	 */
	public static void addCgyhView(final Context context, final Cgyh cgyh, LinearLayout llCgyh) {
		LinearLayout form = new LinearLayout(context);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(10, 10, 10, 10);
		// The Cgyh tag lets code find which bank a form belongs to.
		form.setTag(cgyh);

		TextView tvYhmc = new TextView(context);
		tvYhmc.setText("存管银行：" + cgyh.YHMC);
		form.addView(tvYhmc);

		// Reset so a bank without DHYH never keeps a field from an earlier build; getFormJson and
		// checkCgyh treat null as having no card field.
		cgyh.etYhzh = null;
		if (cgyh.DHYH) {
			EditText etYhzh = new EditText(context);
			etYhzh.setHint("请输入银行卡号");
			etYhzh.setInputType(InputType.TYPE_CLASS_NUMBER);
			etYhzh.setSingleLine(true);
			form.addView(etYhzh);
			cgyh.etYhzh = etYhzh;
		}

		final TextView tvCgxy = new TextView(context);
		tvCgxy.setText("《" + cgyh.XYBT + "》");
		tvCgxy.setTextColor(Color.BLUE);
		tvCgxy.setPaintFlags(tvCgxy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tvCgxy.setPadding(0, 10, 0, 10);
		tvCgxy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click starts its own worker thread, passing the link view and the Cgyh so
				// the loaded agreement can be shown and recorded on them.
				WskhCgyhThread t = new WskhCgyhThread(context);
				t.setShowProgress(true);
				t.execute("loadCgxy", cgyh.YHDM, tvCgxy, cgyh);
			}
		});
		cgyh.tvCgxy = tvCgxy;
		form.addView(tvCgxy);

		// Appended after any existing children.
		llCgyh.addView(form, llCgyh.getChildCount());
	}

	/**
	 * Shows a saved CGYHSTR entry again: its bank is marked in the grid and its form filled in.
	 * An entry whose bank is not in cgyhs changes nothing.
	 */
	public static void setData(JSONObject saved, List<Cgyh> cgyhs, Context context, LinearLayout llCgyh) {
		if (saved == null || cgyhs == null) {
			return;
		}
		// optString never returns null, so a missing YHDM does not throw here.
		String yhdm = saved.optString("YHDM");
		for (Cgyh cgyh : cgyhs) {
			if (yhdm.equals(cgyh.YHDM)) {
				// Only the first matching bank is used, and earlier forms are removed so just one
				// form remains.
				llCgyh.removeAllViews();
				if (cgyh.llCgyhArea != null) {
					// The grid button carries the same Cgyh as its tag and is given the red
					// background of a chosen bank.
					View btn = cgyh.llCgyhArea.findViewWithTag(cgyh);
					if (btn != null) {
						btn.setBackgroundResource(R.drawable.red_cor_bg);
					}
				}
				addCgyhView(context, cgyh, llCgyh);
				if (cgyh.etYhzh != null) {
					// This must come after addCgyhView, so etYhzh refers to the field just built.
					cgyh.etYhzh.setText(saved.optString("YHZH"));
				}
				return;
			}
		}
	}

	/**
	 * 加载银行三方存管协议: {"ID","XYBT","XYNR"} of the bank's agreement.
	 */
	public static JSONObject loadCgxy(String yhdm) {
		RequestParams params = new RequestParameter();
		params.put("yhdm", yhdm);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/query/queryCgxy", params);
		JSONObject jo;
		try {
			// Only reading the response is inside the try; anything request itself throws is not
			// caught here.
			jo = response.getJsonObject();
		} catch (Exception e) {
			jo = new JSONObject();
			try {
				jo.put("success", false);
				jo.put("note", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jo;
	}
}
