/*
 * Builds a bank-picking screen from the initial data and saves the chosen Cgyh entries as this
 * step's form data. dataInitialize parses "cgyhArr" into cgyhs and lays out the buttons in
 * llCgyhArea: a special first row holding three banks, then rows of two, with tvCgyhMore placed
 * after the second row. A click runs cgyhClickListener, which may first show a confirmation
 * dialog, then setCgyh, which highlights the button and rebuilds llCgyh for that one bank.
 * validation checks llCgyh, and dataSave turns it into CGYHSTR/CGXYSTR JSON, signing each
 * agreement title when Config.IS_USE_CERT is set.
 */
package cn.com.selmelin.android.wskh.module.khlc.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.widget.dialog.CustomDialog;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv2;
import cn.com.selmelin.android.wskh.module.khlc.WskhBaseFragment;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCertData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCgyhData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhStepData;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhZssqData;
import cn.com.selmelin.android.wskh.module.khlc.om.Cgyh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存管指定fragment
 * @member   WskhBaseFragment.mActivity    fragment所在主activity
 * @member   stepName   步骤名称，用于保存步骤数据
 */
public class WskhCgzdFragment extends WskhBaseFragment{

	@InjectView(R.id.cgyh_btn)
	Button btnCgyh;
	/**
	 * Holds the view of the chosen bank; validation and dataSave cast each child's tag to Cgyh,
	 * and setCgyh empties it so only one selection is held at a time.
	 */
	@InjectView(R.id.cgyh)
	LinearLayout llCgyh;
	/**
	 * Child 0 is the special three-bank row, child 1 the first two-bank row, child 2 tvCgyhMore
	 * (when enough banks exist), then further rows.
	 */
	@InjectView(R.id.cgyh_area)
	LinearLayout llCgyhArea;
	@InjectView(R.id.cgyh_more)
	TextView tvCgyhMore;	
	/**
	 * Signing helper used by dataSave; it is assigned in onViewCreated, so a save before the view
	 * exists has none.
	 */
	AndroidSecurity cfa;
	/**
	 * Child index in llCgyhArea from which rows are hidden when collapsed; with value 3 the
	 * special row, the first regular row and tvCgyhMore stay visible.
	 */
	int showLine=3;
	/**
	 * Filled by dataInitialize; loadStepData passes it on, so it needs dataInitialize to run
	 * first.
	 */
	List<Cgyh> cgyhs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null root means the layout root's layout_ attributes are not resolved against
		// container.
		return inflater.inflate(R.layout.wskh_khlc_cgzd_fragment, null, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initFirstStep();
		cfa = AndroidSecurity.getInstance(mActivity);
	}

	@Override
	public boolean validation() {
		ValidationResult vr = new ValidationResult();
		if (llCgyh.getChildCount() == 0) {
			vr.merge(new ValidationResult(false, getString(R.string.txt_cgyh_tip)));
		}
		// The message is sent but checking goes on; with no children the loop below does nothing
		// and false is returned.
		if (!vr.success) {
			MsgBuilder.sendMsg(mActivity, 5,
					vr.note);
		}

		int len = llCgyh.getChildCount();
		for (int i = 0; i < len; i++) {
			Cgyh cgyh = (Cgyh) llCgyh.getChildAt(i).getTag();
			vr.merge(WskhCgyhData.checkCgyh(mActivity, cgyh));
		}
		return vr.success;
	}

	/**
	 * Each selected bank adds one entry to CGYHSTR and one agreement to CGXYSTR; any failure sends
	 * a message and returns false before the step data is stored.
	 */
	@Override
	@SuppressLint("SimpleDateFormat")
	public boolean dataSave(IHandler uiHandler, InterruptThread thread) {
		JSONObject formJson;
		try {
			// 操作表单数据
			formJson = new JSONObject();

			JSONArray cgyhArr = new JSONArray();
			JSONArray cgxyArr = new JSONArray();
			int len = llCgyh.getChildCount();
			for (int i = 0; i < len; i++) {
				Cgyh cgyh = (Cgyh) llCgyh.getChildAt(i).getTag();
				// 存管银行
				JSONObject cgyhJsonObj = WskhCgyhData.getFormJson(cgyh);
				cgyhArr.put(cgyhJsonObj);
				// 存管协议
				JSONObject cgxy = new JSONObject();
				// The agreement value is read from the tag of tvCgxy; without it the save stops
				// for the whole form.
				if(cgyh.tvCgxy.getTag()==null){
					MsgBuilder.sendMsg(mActivity, 5,
									cgyh.YHMC + "三方存管协议未配置，请联系客服人员。");
					return false;
				}
				cgxy.put("HTXY", cgyh.tvCgxy.getTag());
				cgxy.put("XYBH", "");
				String qmlsh = "";
				// 签名流水号
				cgxy.put("QMLSH", qmlsh);
				String value = cgyh.XYBT;
				JSONObject result;
				// With certificates, XYBT is signed with the certificate SN and then sent with SN
				// and DN to detachedSign, whose "recordid" becomes the signature serial.
				if(Config.IS_USE_CERT){
					String sign = null;
					try {
						sign = WskhCertData.signMessage(cfa, // 签名类
								mActivity.khlcData.SN, // 证书的SN段
								value, uiHandler, mActivity);
					} catch (WskhCertData.CertFailException e) {
						e.printStackTrace();
						return false;
					}
					
					result = WskhZssqData.detachedSign(
							mActivity.khlcData.SN, mActivity.khlcData.DN, value,
							sign);
				}else{
					// Without certificates a local success result is built, so QMLSH ends up
					// empty.
					result = new JSONObject();
					result.put("success", true);
					result.put("recordid", "");
				}

				// The agreement is added to the array only after the serial is known, so a failed
				// signature leaves nothing half-written in cgxyArr.
				if (result.optBoolean("success")) {
					qmlsh = result.optString("recordid");
					LogUtils.d("证书签名流水" + qmlsh);
					cgxy.put("QMLSH", qmlsh);
					cgxyArr.put(cgxy);
				} else {
					MsgBuilder.sendMsg(uiHandler, 5,
							result.optString("note"));
					return false;
				}

			}

			formJson.put("CGYHSTR", cgyhArr);
			formJson.put("CGXYSTR", cgxyArr);
			// 保存步骤数据
			JSONObject jo = WskhStepData.saveStepData(stepName, formJson,
					mActivity.khlcData.sjh);
			// Only after the server-side save succeeds is the form copied into the activity under
			// stepName.
			if (jo.optBoolean("success")) {
				// 保存到主流程对应的JSON
				JSONObject bzhcJson = new JSONObject();
				bzhcJson.put(stepName, formJson);
				mActivity.setStepData(bzhcJson);
				return true;
			} else {
				MsgBuilder.sendMsg(uiHandler, 5,
						jo.optString("note"));
				return false;
			}
		} catch (JSONException e) {
			// Errors are shown as the txt_bcyc text followed by the exception message in brackets.
			e.printStackTrace();
			MsgBuilder.sendMsg(uiHandler, 5, new StringBuilder(getString(R.string.txt_bcyc)).append("[").append(e.getMessage()).append("]").toString());
			return false;
		}
	}

	/**
	 * Rebuilds llCgyhArea from scratch on each call; it expects "cgyhArr" to be present.
	 */
	@Override
	public void dataInitialize(JSONObject initData) {
		
		JSONArray cgyhArr = initData.optJSONArray("cgyhArr");
		String dhyhParams = initData.optString("dhyhParams");
		
		llCgyhArea.removeAllViews();
		
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.create();
		// Only fields marked @Expose are read from the JSON.
		cgyhs = gson.fromJson(cgyhArr.toString(), Cgyh._type);
		
		// 每行两个银行
		for (int i = 0; i < cgyhs.size(); i += 2) {
			// 首行特殊处理，占用前三个银行
			if(i==0){
				// The special row takes indices 0, 1 and 2 and returns 1; the loop step then makes
				// i 3, so rows continue with (3,4), (5,6) and so on.
				i = setSepcialCgyh(cgyhArr, i, dhyhParams);
				continue;
			}
			LinearLayout line = (LinearLayout) LayoutInflater
					.from(mActivity).inflate(R.layout.cgyh_select_item,
							null);
			Cgyh cgyh = cgyhs.get(i);
			cgyh.llCgyhArea = llCgyhArea;
			cgyh.tvCgyhMore = tvCgyhMore;
			// This is a substring test: YHDM "10" matches dhyhParams "1001,2002", and an empty
			// YHDM matches any value.
			if(dhyhParams.indexOf(cgyh.YHDM)>=0){
				cgyh.DHYH = true;
			}
			line.getChildAt(0).setTag(cgyh);
			line.getChildAt(0).setOnClickListener(cgyhClickListener);
			// Looks up a drawable named from the lowercased code, e.g. code "AB" gives "icon_ab";
			// 0 means none exists and the button keeps its layout image.
			int id = getResources().getIdentifier(
					"icon_" + cgyh.getCode().toLowerCase(), "drawable",
					mActivity.getPackageName());
			if(id != 0){
				((ImageButton) line.getChildAt(0))
				.setImageResource(id);
			}
			if (i < cgyhs.size() - 1) {
				cgyh = cgyhs.get(i + 1);
				cgyh.llCgyhArea = llCgyhArea;
				cgyh.tvCgyhMore = tvCgyhMore;
				if(dhyhParams.indexOf(cgyh.YHDM)>=0){
					cgyh.DHYH = true;
				}
				line.getChildAt(1).setTag(cgyh);
				line.getChildAt(1).setOnClickListener(cgyhClickListener);
				id = getResources().getIdentifier(
						"icon_" + cgyh.getCode().toLowerCase(), "drawable",
						mActivity.getPackageName());
				if(id != 0){
					((ImageButton) line.getChildAt(1))
					.setImageResource(id);
				}
			}else{
				// INVISIBLE rather than GONE keeps the lone button at half the row width.
				line.getChildAt(1).setVisibility(View.INVISIBLE);
			}
			llCgyhArea.addView(line,llCgyhArea.getChildCount());
			
			// i is 3 only on the first regular row, so tvCgyhMore lands at child index 2, just
			// before the rows that collapse.
			if(i==showLine){
				llCgyhArea.addView(tvCgyhMore,llCgyhArea.getChildCount());
			}
		}
		
		tvCgyhMore.setText(getString(R.string.txt_sqqtyh));
		tvCgyhMore.setOnClickListener(cgyhQtyhListener);
		// The label was just set to txt_sqqtyh, so this call takes the collapse branch when more
		// than showLine children exist, or hides the label otherwise.
		cgyhQtyhListener.onClick(null);
		
	}

	/**
	 * 首行存管银行特殊处理
	 * @param cgyhArr 存管银行数据
	 * @param i 起始下标
	 * @param dhyhParams 需置DHYH标志的银行代码
	 * @return 循环下标
	 */
	private int setSepcialCgyh(JSONArray cgyhArr, int i, String dhyhParams) {
		// The first child is a RelativeLayout with the first bank's button and an info button; the
		// second is a LinearLayout with slots for the next two banks, left untagged when the list
		// is shorter.
		LinearLayout line = (LinearLayout) LayoutInflater
				.from(mActivity).inflate(R.layout.cgyh_select_sepcial_item,
						null);
		Cgyh cgyh = cgyhs.get(i);
		cgyh.llCgyhArea = llCgyhArea;
		cgyh.tvCgyhMore = tvCgyhMore;
		if(dhyhParams.indexOf(cgyh.YHDM)>=0){
			cgyh.DHYH = true;
		}
		((RelativeLayout)line.getChildAt(0)).getChildAt(0).setTag(cgyh);
		((RelativeLayout)line.getChildAt(0)).getChildAt(0).setOnClickListener(cgyhClickListener);
		((RelativeLayout)line.getChildAt(0)).getChildAt(1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The info button opens a dialog whose WebView shows a fixed HTML text; it is the
				// same for any bank.
				CustomDialog customDialog = new CustomDialog(mActivity, R.layout.html_layout, new CustomDialog.DialogCreateListener() {
					
					@Override
					public void onCreate(LinearLayout contentRootView) {
						WebView wv = contentRootView
								.findViewById(R.id.html_view);
						wv.loadDataWithBaseURL(null, "更多精彩内容",
								"text/html", "UTF-8", null);
						wv.getSettings().setBuiltInZoomControls(true);
						wv.getSettings().setSupportZoom(true);
					}
					
				});
				
				// The dialog is sized by setSizePercent(1, 0.8f).
				customDialog.setSizePercent(1, 0.8f);
				customDialog.setTitleText("工商银行");
				customDialog.setTitleIcon(R.drawable.text_icon);
				customDialog.show();
			}
		});
		int id = getResources().getIdentifier(
				"icon_" + cgyh.getCode().toLowerCase(), "drawable",
				mActivity.getPackageName());
		if(id != 0){
			((ImageButton) ((RelativeLayout)line.getChildAt(0)).getChildAt(0))
			.setImageResource(id);
		}
		if (i < cgyhs.size() - 1) {
			cgyh = cgyhs.get(i + 1);
			cgyh.llCgyhArea = llCgyhArea;
			cgyh.tvCgyhMore = tvCgyhMore;
			if(dhyhParams.indexOf(cgyh.YHDM)>=0){
				cgyh.DHYH = true;
			}
			((LinearLayout) line.getChildAt(1)).getChildAt(0).setTag(cgyh);
			((LinearLayout) line.getChildAt(1)).getChildAt(0).setOnClickListener(cgyhClickListener);
			id = getResources().getIdentifier(
					"icon_" + cgyh.getCode().toLowerCase(), "drawable",
					mActivity.getPackageName());
			if(id != 0){
				((ImageButton) ((LinearLayout)line.getChildAt(1)).getChildAt(0))
				.setImageResource(id);
			}
		}
		if (i < cgyhs.size() - 2) {
			cgyh = cgyhs.get(i + 2);
			cgyh.llCgyhArea = llCgyhArea;
			cgyh.tvCgyhMore = tvCgyhMore;
			if(dhyhParams.indexOf(cgyh.YHDM)>=0){
				cgyh.DHYH = true;
			}
			((LinearLayout) line.getChildAt(1)).getChildAt(1).setTag(cgyh);
			((LinearLayout) line.getChildAt(1)).getChildAt(1).setOnClickListener(cgyhClickListener);
			id = getResources().getIdentifier(
					"icon_" + cgyh.getCode().toLowerCase(), "drawable",
					mActivity.getPackageName());
			if(id != 0){
				((ImageButton) ((LinearLayout)line.getChildAt(1)).getChildAt(1))
				.setImageResource(id);
			}
		}
		
		llCgyhArea.addView(line,llCgyhArea.getChildCount());
		// Returning i+1 makes the caller's i+=2 step skip the two banks placed here.
		i = i+1;// 循环+1
		return i;
	}
	
	/**
	 * Only the first CGYHSTR entry is restored, matching the single selection setCgyh allows.
	 */
	@Override
	public void loadStepData(JSONObject stepData) {
		JSONArray cgyhArr = stepData.optJSONArray("CGYHSTR");
		if(cgyhArr != null && cgyhArr.length() > 0){
			try {
				// A malformed entry surfaces as an unchecked exception instead of being ignored.
				WskhCgyhData.setData(cgyhArr.getJSONObject(0), cgyhs, mActivity, llCgyh);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * 设置存管银行
	 * @param v 被选中的银行视图
	 */
	private void setCgyh(View v) {
		// Clearing first keeps llCgyh to the one bank being chosen.
		llCgyh.removeAllViews();
		
		// 设置所有的图片都为未选中状态
		for (int i = 0; i < llCgyhArea.getChildCount(); i++) {
			// Skips tvCgyhMore, the only TextView child.
			if(llCgyhArea.getChildAt(i) instanceof TextView){
				continue;
			}
			// The special row keeps its first button inside a RelativeLayout, regular rows hold it
			// directly.
			if(((LinearLayout)llCgyhArea.getChildAt(i)).getChildAt(0) instanceof RelativeLayout){
				RelativeLayout line = (RelativeLayout)((LinearLayout)llCgyhArea.getChildAt(i)).getChildAt(0);
				line.getChildAt(0).setBackgroundResource(R.drawable.btn_cor_bg);
			}else{
				((LinearLayout) llCgyhArea.getChildAt(i)).getChildAt(0).setBackgroundResource(R.drawable.btn_cor_bg);
			}
			// A LinearLayout second child means the special row with two buttons; otherwise it is
			// the regular row's single button.
			if(((LinearLayout)llCgyhArea.getChildAt(i)).getChildAt(1) instanceof LinearLayout){
				LinearLayout line = (LinearLayout)((LinearLayout)llCgyhArea.getChildAt(i)).getChildAt(1);
				line.getChildAt(0).setBackgroundResource(R.drawable.btn_cor_bg);
				line.getChildAt(1).setBackgroundResource(R.drawable.btn_cor_bg);
			}else{
				((LinearLayout) llCgyhArea.getChildAt(i)).getChildAt(1).setBackgroundResource(R.drawable.btn_cor_bg);
			}
		}
		// Highlighted after the reset above so only this button stays red.
		v.setBackgroundResource(R.drawable.red_cor_bg);
		WskhCgyhData.addCgyhView(mActivity, (Cgyh) v.getTag(), llCgyh);

		int count = llCgyhArea.getChildCount();
		// Collapses the list after a pick, even if the chosen button sat in a row now hidden.
		for(int i=showLine;i<count;i++){
			llCgyhArea.getChildAt(i).setVisibility(View.GONE);
		}
		tvCgyhMore.setText(getString(R.string.txt_qtyh));
		// Scrolls the activity's scrollView so the chosen bank's detail view is in sight.
		mActivity.findViewById(R.id.scrollView).scrollTo(0, llCgyh.getTop());
	}
	
	/**
	 * 其他银行切换监听器
	 */
	private OnClickListener cgyhQtyhListener = new OnClickListener() {
		
		// Toggles the rows from showLine on, choosing the action by the label's current text and
		// then swapping the label.
		@Override
		public void onClick(View v) {
			if(llCgyhArea.getChildCount() > showLine){
				if(tvCgyhMore.getText().toString().equals(getString(R.string.txt_qtyh))){
					int count = llCgyhArea.getChildCount();
					for(int i=showLine;i<count;i++){
						llCgyhArea.getChildAt(i).setVisibility(View.VISIBLE);
					}
					tvCgyhMore.setText(getString(R.string.txt_sqqtyh));
				}else{
					int count = llCgyhArea.getChildCount();
					for(int i=showLine;i<count;i++){
						llCgyhArea.getChildAt(i).setVisibility(View.GONE);
					}
					tvCgyhMore.setText(getString(R.string.txt_qtyh));
				}
			}else{
				// With at most showLine children there is nothing to fold, so the label is hidden.
				tvCgyhMore.setVisibility(View.GONE);
			}
			
		}
	};
	
	/**
	 * 存管银行点击监听器
	 */
	private OnClickListener cgyhClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The tag was set when the row was built, so every clickable bank button carries its
			// Cgyh.
			Cgyh cgyh = (Cgyh)v.getTag();
			String khts = cgyh.KHTS;
			// With no KHTS the choice is applied at once; otherwise only the positive button of
			// the dialog applies it, and closing the dialog any other way leaves the selection
			// unchanged.
			if(TextUtils.isEmpty(khts)){
				setCgyh(v);
			}else{
				AlertDialogv2.Builder builder = new AlertDialogv2.Builder(mActivity);
				builder.setMessage(khts)
				       .setPositiveButton(R.string.txt_zzkhsq_s, new DialogInterface.OnClickListener() {
				           @Override
				           public void onClick(DialogInterface dialog, int id) {
				        	   dialog.dismiss();
				        	   setCgyh(v);
				           }
				       })
				       .create().show();
			}
		}
	};

}
