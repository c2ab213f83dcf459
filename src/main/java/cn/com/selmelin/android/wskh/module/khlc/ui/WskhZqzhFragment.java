/*
 * Lets the customer pick which of four market accounts to open and shows the server's agreements.
 * On save it records the picks and the shown agreements; when certificates are used, it signs a
 * summary of those agreements and stores the server's record id on each. dataInitialize must run
 * before dataSave, because dataSave walks tvHtxys and khxyArr by the same index. A box counts only
 * when it is both checked and enabled, in validation, saving and reloading alike.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCertData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZssqData;
import cn.com.selmelin.android.wskh.module.khlc.process.WskhJbxxThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证券账户: the accounts to open and their agreements, whose titles are signed with the
 * certificate when the step is saved.
 */
public class WskhZqzhFragment extends WskhBaseFragment {

	// 上海A股
	@InjectView(R.id.gdzkshag)
	private CheckBox ckShag;
	// 深圳A股
	@InjectView(R.id.gdzkszag)
	private CheckBox ckSzag;
	// 上海基金
	@InjectView(R.id.gdzkshjj)
	private CheckBox ckShjj;
	// 深圳基金
	@InjectView(R.id.gdzkszjj)
	private CheckBox ckSzjj;

	/**
	 * Ticked automatically once every visible agreement has been opened, and on every
	 * loadStepData.
	 */
	@InjectView(R.id.htxy)
	private CheckBox cbHtxy;

	@InjectView(R.id.gdzkLastCommit)
	private Button gdzkLastCommit;

	@InjectView(R.id.gdzkshagsm)
	private TextView txtShagsm;
	@InjectView(R.id.gdzkszagsm)
	private TextView txtSzagsm;
	@InjectView(R.id.gdzkshjjsm)
	private TextView txtShjjsm;
	@InjectView(R.id.gdzkszjjsm)
	private TextView txtSzjjsm;

	/**
	 * Receives one inflated view per server agreement, in khxyArr order.
	 */
	@InjectView(R.id.htxy_area)
	LinearLayout llHtxy;

	/**
	 * Key and certificate store used to sign the agreement summary.
	 */
	private AndroidSecurity cfa;

	/** The value saved under SHAG/SZAG/SHJJ/SZJJ: "1" open, "0" not. */
	private static final String OPEN = "1";
	/**
	 * Also the default when a saved step lacks a market key.
	 */
	private static final String CLOSE = "0";

	/** The server's agreements (ID, XYBT, XYBB), one view each in tvHtxys. */
	private JSONArray khxyArr;
	/**
	 * tvHtxys[i] shows khxyArr entry i; dataSave relies on this pairing.
	 */
	private TextView[] tvHtxys;
	/** The Shanghai agreement (id zdjydlxy), shown only while Shanghai A-shares are chosen. */
	private TextView txtShagXy = null;

	/**
	 * Account labels keyed SHAG/SZAG/SHJJ/SZJJ; existing account numbers; and which markets may be
	 * opened.
	 */
	private JSONObject gdzhNameJson;
	private JSONObject gdzhxxJson;
	private JSONObject xkbzJson;

	/**
	 * Filled with a label, an account and a note, e.g. ("基金账户", "123", note) gives "已有基金账户:"
	 * followed by 123 in red, then the note.
	 */
	private String smTemplate = "已有%s:<font color='red'>%s</font>,%s";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.gdzk_khlc_zqzh_fragment, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initFirstStep();
		// Here the flow goes on with Next; the commit comes at its last step.
		gdzkLastCommit.setVisibility(View.GONE);
		// Obtained once; later calls to getInstance would return the same store.
		cfa = AndroidSecurity.getInstance(mActivity);

		// Only Shanghai A-shares has a dependent agreement. txtShagXy stays null until
		// dataInitialize finds the agreement whose ID matches.
		ckShag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (txtShagXy != null) {
					txtShagXy.setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	@Override
	public boolean validation() {
		// A checked box that is disabled does not count.
		if ((ckShag.isEnabled() && ckShag.isChecked()) || (ckSzag.isEnabled() && ckSzag.isChecked())
				|| (ckShjj.isEnabled() && ckShjj.isChecked()) || (ckSzjj.isEnabled() && ckSzjj.isChecked())) {
			return true;
		}
		MsgBuilder.sendMsg(mActivity, 5, "至少选择一个账户");
		return false;
	}

	@Override
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
		try {
			JSONObject formJson = new JSONObject();
			// A market is opened only when its box is checked and enabled.
			formJson.put("SHAG", ckShag.isChecked() && ckShag.isEnabled() ? OPEN : CLOSE);
			formJson.put("SHJJ", ckShjj.isChecked() && ckShjj.isEnabled() ? OPEN : CLOSE);
			formJson.put("SZAG", ckSzag.isChecked() && ckSzag.isEnabled() ? OPEN : CLOSE);
			formJson.put("SZJJ", ckSzjj.isChecked() && ckSzjj.isEnabled() ? OPEN : CLOSE);

			// The agreements shown are saved and their titles signed.
			JSONArray xyArr = new JSONArray();
			String tip = "";
			// Hidden agreements, such as the Shanghai one while ckShag is unchecked, are neither
			// saved nor signed.
			for (int i = 0; i < tvHtxys.length; i++) {
				if (tvHtxys[i].getVisibility() != View.VISIBLE) {
					continue;
				}
				JSONObject khxyJo = khxyArr.getJSONObject(i);
				JSONObject jo = new JSONObject();
				jo.put("HTXY", khxyJo.optString("ID"));
				jo.put("XYBH", "");
				jo.put("QMLSH", "");
				xyArr.put(jo);
				// Each agreement adds e.g. "X(ID=7,版本号=2);" to the text that is signed.
				tip += khxyJo.optString("XYBT") + "(ID=" + khxyJo.optString("ID") + ",版本号="
						+ khxyJo.optString("XYBB") + ");";
			}

			// With no visible agreement nothing is signed and XYSTR is saved as an empty array.
			if (xyArr.length() > 0) {
				JSONObject result;
				if (Config.IS_USE_CERT) {
					// 签名原文最多取前100个字符; the server checks the same text.
					if (tip.length() > 100) {
						// substring counts UTF-16 chars, so the cut keeps 100 Chinese characters,
						// not 100 bytes.
						tip = tip.substring(0, 100);
					}
					LogUtils.d("签名原文:" + tip);
					String sign;
					try {
						// signMessage has already sent the user message, so the save simply stops
						// here.
						sign = WskhCertData.signMessage(cfa, mActivity.khlcData.SN, tip, uiHandler, mActivity);
					} catch (WskhCertData.CertFailException e) {
						e.printStackTrace();
						return false;
					}
					// The signature is detached, so the same tip is sent as value for the server
					// to check against.
					result = WskhZssqData.detachedSign(mActivity.khlcData.SN, mActivity.khlcData.DN, tip, sign);
				} else {
					// Without certificates, a successful result with an empty recordid is built so
					// the code below runs unchanged.
					result = new JSONObject();
					result.put("success", true);
					result.put("recordid", "");
				}
				if (result.optBoolean("success")) {
					String qmlsh = result.optString("recordid");
					LogUtils.d("证书签名流水" + qmlsh);
					for (int i = 0; i < xyArr.length(); i++) {
						// One signature covers all shown agreements, so they all share one record
						// id.
						xyArr.getJSONObject(i).put("QMLSH", qmlsh);
					}
				} else {
					MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
					return false;
				}
			}
			formJson.put("XYSTR", xyArr);

			// Saved on the server under the step name and the phone number sjh.
			JSONObject jo = WskhStepData.saveStepData(stepName, formJson, mActivity.khlcData.sjh);
			if (jo.optBoolean("success", false)) {
				JSONObject bzhcJson = new JSONObject();
				// Wrapped under stepName so the activity's cached step data is updated the same
				// way as the server's.
				bzhcJson.put(stepName, formJson);
				mActivity.setStepData(bzhcJson);
				return true;
			} else {
				MsgBuilder.sendMsg(uiHandler, 5, jo.optString("note"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MsgBuilder.sendMsg(uiHandler, 5, getString(R.string.txt_bcyc) + "[" + e.getMessage() + "]");
		}
		return false;
	}

	@Override
	public void dataInitialize(JSONObject initData) {
		gdzhNameJson = initData.optJSONObject("gdzh_name_gdkh");
		xkbzJson = initData.optJSONObject("xkbzJson");
		gdzhxxJson = initData.optJSONObject("gdzhxx");
		JSONObject zdjydlxys = initData.optJSONObject("zdjydlxys");
		// A missing zdjydlxys gives -1; a non-numeric xyid throws NumberFormatException.
		int zdjydlxy = zdjydlxys == null ? -1 : Integer.parseInt(zdjydlxys.optString("xyid", "-1"));
		khxyArr = initData.optJSONArray("gdkh_htxy");

		// The three objects read above must be present, because setViewInfo reads them without
		// null checks.
		setViewInfo();

		// A missing array gives length 0, so dataSave then loops over nothing.
		tvHtxys = new TextView[khxyArr == null ? 0 : khxyArr.length()];
		if (tvHtxys.length == 0) {
			MsgBuilder.sendMsg(mActivity, 5, "服务端未配置协议");
			return;
		}
		for (int i = 0; i < khxyArr.length(); i++) {
			final JSONObject khxyJo;
			try {
				khxyJo = khxyArr.getJSONObject(i);
			} catch (JSONException e) {
				// A malformed agreement entry aborts initialisation instead of being skipped.
				throw new RuntimeException(e);
			}
			final TextView tvHtxy = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.htxy_item, null);
			// XYBT may carry HTML markup, which is rendered.
			tvHtxy.setText(Html.fromHtml(khxyJo.optString("XYBT")));
			llHtxy.addView(tvHtxy, llHtxy.getChildCount());
			if (khxyJo.optInt("ID", -1) == zdjydlxy) {
				// Starts from the current state of ckShag; later changes go through its listener.
				tvHtxy.setVisibility(ckShag.isChecked() ? View.VISIBLE : View.GONE);
				txtShagXy = tvHtxy;
			}
			tvHtxy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening every agreement shown ticks the agreement box.
					tvHtxy.setTag(R.id.readKey, true);
					boolean allRead = true;
					for (TextView tv : tvHtxys) {
						// Hidden agreements do not block the automatic tick.
						if (tv.getVisibility() == View.VISIBLE && tv.getTag(R.id.readKey) == null) {
							allRead = false;
						}
					}
					if (allRead) {
						cbHtxy.setChecked(true);
					}
					// The agreement text loads on a worker thread with a progress dialog, given
					// the agreement ID and the view that was clicked.
					WskhJbxxThread t = new WskhJbxxThread(mActivity);
					t.setShowProgress(true);
					t.execute("loadHtxy", khxyJo.optString("ID"), tvHtxy);
				}
			});
			tvHtxys[i] = tvHtxy;
		}
	}

	private void setViewInfo() {
		ckShag.setText(gdzhNameJson.optString("SHAG", "上海A股"));
		ckSzag.setText(gdzhNameJson.optString("SZAG", "深圳A股"));
		ckShjj.setText(gdzhNameJson.optString("SHJJ", "上海基金"));
		ckSzjj.setText(gdzhNameJson.optString("SZJJ", "深圳基金"));

		setAcountInfo(txtShagsm, "股东账户", gdzhxxJson.optString("gdzh_sh", ""), "勾选后系统会再新开一个股东账户");
		setAcountInfo(txtSzagsm, "股东账户", gdzhxxJson.optString("gdzh_sz", ""), "系统暂不支持同一市场开多个股东账户");
		setAcountInfo(txtShjjsm, "基金账户", gdzhxxJson.optString("gdzh_hj", ""), "勾选后系统会再新开一个股东账户");
		setAcountInfo(txtSzjjsm, "基金账户", gdzhxxJson.optString("gdzh_sj", ""), "系统暂不支持同一市场开多个股东账户");

		// A missing flag defaults to false, which disables that box and so excludes the market
		// everywhere.
		ckShag.setEnabled(xkbzJson.optBoolean("isYxXkShAg", false));
		ckSzag.setEnabled(xkbzJson.optBoolean("isYxXkSzAg", false));
		ckShjj.setEnabled(xkbzJson.optBoolean("isYxXkShJj", false));
		ckSzjj.setEnabled(xkbzJson.optBoolean("isYxXkSzJj", false));
	}

	private void setAcountInfo(TextView text, String txtBeginMsg, String account, String txtEndMsg) {
		// With no existing account, the label keeps its layout text.
		if (!TextUtils.isEmpty(account)) {
			text.setText(Html.fromHtml(String.format(smTemplate, txtBeginMsg, account, txtEndMsg)));
		}
	}

	@Override
	public void loadStepData(JSONObject stepData) {
		// 回退编辑: enabled boxes saved as opened are checked again.
		if (ckShag.isEnabled() && OPEN.equals(stepData.optString("SHAG", CLOSE))) {
			// setChecked fires ckShag's listener, which also shows the Shanghai agreement.
			ckShag.setChecked(true);
		}
		if (ckSzag.isEnabled() && OPEN.equals(stepData.optString("SZAG", CLOSE))) {
			ckSzag.setChecked(true);
		}
		if (ckShjj.isEnabled() && OPEN.equals(stepData.optString("SHJJ", CLOSE))) {
			ckShjj.setChecked(true);
		}
		if (ckSzjj.isEnabled() && OPEN.equals(stepData.optString("SZJJ", CLOSE))) {
			ckSzjj.setChecked(true);
		}
		// Ticked on every reload, whatever was saved.
		cbHtxy.setChecked(true);
	}
}
