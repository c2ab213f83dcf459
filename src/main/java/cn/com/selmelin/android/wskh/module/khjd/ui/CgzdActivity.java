/*
 * Lets the user choose a depository bank and submit the choice. onCreate starts a background load
 * ("loadCgzdStep"), and its JSON result reaches editView, which builds rows of bank buttons in
 * llCgyhArea. If the cgyhJson extra parsed, editView also restores an earlier choice. Tapping a
 * bank runs setCgyh, after an optional notice dialog; it highlights the bank, records its XYBT and
 * shows its detail view in llCgyh. The submit button validates what llCgyh holds and starts
 * "saveCgzd", and the more/less label shows or hides the rows placed after it.
 */
package cn.com.selmelin.android.wskh.module.khjd.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.BaseV4Activity;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.widget.dialog.CustomDialog;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv1;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv2;
import cn.com.selmelin.android.wskh.common.dialog.ProgressDailogv1;
import cn.com.selmelin.android.wskh.module.khjd.process.WskhKhjdThread;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhCgyhData;
import cn.com.selmelin.android.wskh.module.khlc.om.Cgyh;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 存管指定.
 */
public class CgzdActivity extends BaseV4Activity {

	@InjectView(R.id.cxzd_btn)
	Button btnCxzd;

	@InjectView(R.id.cgyh)
	LinearLayout llCgyh;

	@InjectView(R.id.cgyh_area)
	LinearLayout llCgyhArea;

	@InjectView(R.id.cgyh_more)
	TextView tvCgyhMore;

	AndroidSecurity cfa;
	/**
	 * Values copied from the launching intent's extras and passed unchanged to saveCgzd; each
	 * stays null when the intent carries no extras.
	 */
	String DN = null;
	String SN = null;
	String bdid = null;
	String gtkhh = null;
	String zjzh = null;
	String sj = null;
	/**
	 * Banks parsed from the loaded cgyhArr. Their index order decides the layout: the first three
	 * go into the special row and the rest go two per row.
	 */
	List<Cgyh> cgyhs;
	JSONObject cgyhJson = null;

	/**
	 * Index in llCgyhArea of the first child the more/less label hides or shows. In the grid
	 * editView builds, child 0 is the special row, child 1 the next row and child 2 the label
	 * itself, so only rows from index 3 on collapse.
	 */
	int showLine = 3;

	/**
	 * XYBT of the chosen bank, set by setCgyh or by restoring a saved choice, and sent as the last
	 * argument of saveCgzd.
	 */
	private String xybt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wskh_cgzd);
		
		Bundle data = getIntent().getExtras();
		if (data != null) {
			DN = data.getString("DN");
			SN = data.getString("SN");
			bdid = data.getString("bdid");
			gtkhh = data.getString("gtkhh");
			zjzh = data.getString("zjzh");
			sj = data.getString("sj");
			// When this extra is absent or cannot be parsed, cgyhJson stays null and editView
			// skips restoring an earlier choice.
			try {
				cgyhJson = new JSONObject(data.getString("cgyhJson", ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		cfa = AndroidSecurity.getInstance(this);
		
		WskhKhjdThread t = new WskhKhjdThread(this);
		t.setCancelable(false);
		t.setShowProgress(true);
		// The bank grid exists only once this load calls back into editView; until then llCgyhArea
		// holds no bank buttons to select.
		t.execute("loadCgzdStep", editView);
		
		btnCxzd.setOnClickListener(cxzdClickListener);
	}

	
	/**
	 * Picks the direction from the label's current text: txt_qtyh means collapsed, so rows from
	 * showLine on are shown and the label becomes txt_sqqtyh, while any other text collapses them
	 * again. With no more than showLine children there is nothing to toggle, so the label is
	 * hidden. The clicked view is never read, which lets editView call this with null.
	 */
	private View.OnClickListener cgyhQtyhListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (llCgyhArea.getChildCount() > showLine) {
				if (tvCgyhMore.getText().toString()
						.equals(getString(R.string.txt_qtyh))) {
					int count = llCgyhArea.getChildCount();
					for (int i = showLine; i < count; i++) {
						llCgyhArea.getChildAt(i).setVisibility(View.VISIBLE);
					}

					tvCgyhMore.setText(getString(R.string.txt_sqqtyh));
				} else {
					int count = llCgyhArea.getChildCount();
					for (int i = showLine; i < count; i++) {
						llCgyhArea.getChildAt(i).setVisibility(View.GONE);
					}
					tvCgyhMore.setText(getString(R.string.txt_qtyh));
				}
			} else {
				tvCgyhMore.setVisibility(View.GONE);
			}

		}

	};

	/**
	 * A bank with a non-empty KHTS notice shows that notice first, and setCgyh runs only when its
	 * positive button is pressed.
	 */
	private View.OnClickListener cgyhClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final String khts = ((Cgyh) v.getTag()).KHTS;
			if(TextUtils.isEmpty(khts)){
				setCgyh(v);
			}else{
				AlertDialogv2.Builder builder = new AlertDialogv2.Builder(CgzdActivity.this);
				builder.setMessage(khts)
				.setPositiveButton(R.string.txt_zzkhsq_s,
						new DialogInterface.OnClickListener(){
					@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setCgyh(v);
						}
				}).create().show();
			}
		}
	};
	
	/**
	 * Makes v the single selected bank: every bank button in llCgyhArea gets the plain background,
	 * v is highlighted, and llCgyh is rebuilt to hold only v's detail view.
	 */
	private void setCgyh(View v){
		llCgyh.removeAllViews();
		
		for (int i = 0; i < llCgyhArea.getChildCount(); i++) {
			// The more/less label is the only child editView adds that is not a row, and skipping
			// it avoids casting it to LinearLayout.
			if (llCgyhArea.getChildAt(i) instanceof TextView) {
				continue;
			} else {
				// In the special row, child 0 is a RelativeLayout whose first child is the bank
				// button, and child 1 is a LinearLayout of two buttons. In a plain row, both
				// children are buttons directly.
				if (((LinearLayout) llCgyhArea.getChildAt(i)).getChildAt(0) instanceof RelativeLayout) {
					RelativeLayout line = (RelativeLayout) ((LinearLayout) llCgyhArea
							.getChildAt(i)).getChildAt(0);
					line.getChildAt(0).setBackgroundResource(R.drawable.btn_cor_bg);
				} else {
					((LinearLayout) llCgyhArea.getChildAt(i)).getChildAt(0)
							.setBackgroundResource(R.drawable.btn_cor_bg);
				}

				if (((LinearLayout) llCgyhArea.getChildAt(i)).getChildAt(1) instanceof LinearLayout) {
					LinearLayout line = (LinearLayout) ((LinearLayout) llCgyhArea
							.getChildAt(i)).getChildAt(1);
					line.getChildAt(0).setBackgroundResource(R.drawable.btn_cor_bg);
					line.getChildAt(1).setBackgroundResource(R.drawable.btn_cor_bg);
				} else {
					((LinearLayout) llCgyhArea.getChildAt(i)).getChildAt(1)
							.setBackgroundResource(R.drawable.btn_cor_bg);
				}
			}
		}

		v.setBackgroundResource(R.drawable.red_cor_bg);
		
		xybt= ((Cgyh)v.getTag()).XYBT;
		
		WskhCgyhData.addCgyhView(this, (Cgyh)v.getTag(), llCgyh);
		
		// After a choice the extra rows collapse and the view scrolls to the detail view, so the
		// picked bank is in sight.
		int count = llCgyhArea.getChildCount();
		for (int i = showLine; i < count; i++) {
			llCgyhArea.getChildAt(i).setVisibility(View.GONE);
		}
		tvCgyhMore.setText(getString(R.string.txt_qtyh));
		
		findViewById(R.id.scrollView).scrollTo(0, llCgyh.getTop());
		
	}
	
	/**
	 * An empty llCgyh reports txt_cgyh_tip and leaves vr failed, so nothing is saved. Otherwise
	 * each detail view's Cgyh is checked with WskhCgyhData.checkCgyh, and saveCgzd starts only if
	 * vr.success is still true after every merge.
	 */
	private View.OnClickListener cxzdClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			ValidationResult vr = new ValidationResult();
			if(llCgyh.getChildCount() == 0){
				vr.merge(new ValidationResult(false, getString(R.string.txt_cgyh_tip)));
			}
			if(!vr.success){
				MsgBuilder.sendMsg(CgzdActivity.this, 5, vr.note);
			}
			int len = llCgyh.getChildCount();
 			for(int i=0; i<len; i++){
				Cgyh cgyh = (Cgyh) llCgyh.getChildAt(i).getTag();
				vr.merge(WskhCgyhData.checkCgyh(CgzdActivity.this, cgyh));
			}
 			if(vr.success){
 				WskhKhjdThread t = new WskhKhjdThread(CgzdActivity.this);
 				t.setCancelable(false);
 				t.setShowProgress(true);
 				t.execute("saveCgzd", bdid, llCgyh, cfa, SN , DN, gtkhh, zjzh, sj, xybt);
 			}
		}
	};
	
	/**
	 * Example with nine banks: at i=0 banks 0–2 go into the special row and the call returns 1, so
	 * the step makes i=3. Rows then hold banks 3–4, 5–6 and 7–8. Right after the row for i=3,
	 * which equals showLine, the label is appended, giving children special row, row, label, row,
	 * row.
	 */
	private OnEditViewListener<JSONObject> editView = new OnEditViewListener<JSONObject>() {

		@Override
		public void editView(InterruptThread thread, JSONObject data) {
			final JSONArray cgyhArr = data.optJSONArray("cgyhArr");
			String dhyhParams = data.optString("dhyhParams");
			
			// Clearing first means each call draws the grid from scratch.
			llCgyhArea.removeAllViews();

			GsonBuilder gBuilder = new GsonBuilder();
			// Fields without the Gson Expose annotation are skipped by the parse; the fields used
			// for the grid (llCgyhArea, tvCgyhMore, DHYH) are set in code below.
			gBuilder.excludeFieldsWithoutExposeAnnotation();
			Gson gson = gBuilder.create();
			cgyhs = gson.fromJson(cgyhArr.toString(), Cgyh._type);

			for (int i = 0; i < cgyhs.size(); i+=2) {
				if(i==0){
					i = setSepcialCgyh(cgyhArr, i, dhyhParams);
				}else{
					LinearLayout lineLayout = (LinearLayout) LayoutInflater.from(
							CgzdActivity.this).inflate(R.layout.cgyh_select_item,
							null);
	
					Cgyh cgyh1 = cgyhs.get(i);
					cgyh1.llCgyhArea = llCgyhArea;
					cgyh1.tvCgyhMore = tvCgyhMore;
					
					// dhyhParams is searched as plain text, so a bank is flagged DHYH whenever its
					// YHDM occurs anywhere in that string.
					if(dhyhParams.indexOf(cgyh1.YHDM)>=0){
						cgyh1.DHYH = true;
					}
					
					lineLayout.getChildAt(0).setTag(cgyh1);
					lineLayout.getChildAt(0).setOnClickListener(cgyhClickListener);
					
					// A drawable named icon_ plus the lower-cased code replaces the button image.
					// getIdentifier returns 0 when no such drawable exists, and the layout's
					// default image then stays.
					int id = CgzdActivity.this.getResources().getIdentifier("icon_"+cgyh1.getCode().toLowerCase(), "drawable", CgzdActivity.this.getPackageName());
					if(id!=0){
						((ImageButton)lineLayout.getChildAt(0)).setImageResource(id);
					}

					// When only one bank is left, the second slot becomes INVISIBLE; unlike GONE
					// it keeps its space, so the row layout does not shift.
					if (i < cgyhs.size() - 1) {
						Cgyh cgyh2 = cgyhs.get(i + 1);
						cgyh2.llCgyhArea = llCgyhArea;
						cgyh2.tvCgyhMore = tvCgyhMore;
						
						if(dhyhParams.indexOf(cgyh2.YHDM)>=0){
							cgyh2.DHYH = true;
						}
						
						lineLayout.getChildAt(1).setTag(cgyh2);
						lineLayout.getChildAt(1).setOnClickListener(cgyhClickListener);
						
						int id2 = CgzdActivity.this.getResources().getIdentifier("icon_"+cgyh2.getCode().toLowerCase(), "drawable", CgzdActivity.this.getPackageName());
						if(id2!=0){
							((ImageButton)lineLayout.getChildAt(1)).setImageResource(id2);
						}
					} else {
						lineLayout.getChildAt(1).setVisibility(View.INVISIBLE);
					}
					
					llCgyhArea.addView(lineLayout,
							llCgyhArea.getChildCount());
					
					if (i == showLine){
						llCgyhArea.addView(tvCgyhMore, llCgyhArea.getChildCount());
					}
				}
			}
			
			// Setting the expanded label and then calling the toggle forces its collapse branch,
			// so the grid starts collapsed. With three or fewer children the toggle hides the
			// label instead.
			tvCgyhMore.setText(getString(R.string.txt_sqqtyh));
			tvCgyhMore.setOnClickListener(cgyhQtyhListener);
			
			cgyhQtyhListener.onClick(null);
			
			// The first restored detail view's XYBT is what gets submitted unless the user picks
			// another bank.
			if(cgyhJson!=null){
				WskhCgyhData.setData(cgyhJson, cgyhs, CgzdActivity.this, llCgyh);
				if(llCgyh.getChildCount()>0){
					xybt = ((Cgyh) llCgyh.getChildAt(0).getTag()).XYBT;
				}
			}
			
			
		}
	};
	

	/**
	 * The RelativeLayout at child 0 holds the large button for bank i plus an info button, and the
	 * LinearLayout at child 1 holds buttons for banks i+1 and i+2, each filled only if that index
	 * exists. It always returns 1, and the caller's step of 2 turns that into index 3, the first
	 * bank not yet placed.
	 */
	private int setSepcialCgyh(JSONArray cgyhArr, int i, String dhyhParams) {
		
		LinearLayout lineLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.cgyh_select_sepcial_item, null);

		Cgyh cgyh1 = cgyhs.get(i);
		cgyh1.llCgyhArea = llCgyhArea;
		cgyh1.tvCgyhMore = tvCgyhMore;
		
		if(dhyhParams.indexOf(cgyh1.YHDM)>=0){
			cgyh1.DHYH = true;
		}
		
		//0为工行，
		RelativeLayout sepcialLayout = (RelativeLayout) lineLayout.getChildAt(0);
		sepcialLayout.getChildAt(0).setTag(cgyh1);
		sepcialLayout.getChildAt(0).setOnClickListener(cgyhClickListener);
		// The info button is not a bank and carries no Cgyh tag: it opens a dialog with a zoomable
		// WebView showing fixed text.
		sepcialLayout.getChildAt(1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				CustomDialog customDialog = new CustomDialog(CgzdActivity.this, R.layout.html_layout, 
						new CustomDialog.DialogCreateListener() {
					@Override
					public void onCreate(LinearLayout contentRootView) {
						WebView webView = contentRootView.findViewById(R.id.html_view);
						webView.loadDataWithBaseURL(null, "更多精彩内容", "text/html", "UTF-8", null);
						webView.getSettings().setBuiltInZoomControls(true);
						webView.getSettings().setSupportZoom(true);
					}
				});
				customDialog.setSizePercent(1, 0.8f);
				customDialog.setTitleText("工商银行");
				customDialog.setTitleIcon(R.drawable.text_icon);
				customDialog.show();
				
			}
		});

		int id = CgzdActivity.this.getResources().getIdentifier("icon_"+cgyh1.getCode().toLowerCase(), "drawable", getPackageName());
		if(id!=0){
			((ImageButton)sepcialLayout.getChildAt(0)).setImageResource(id);
		}
		
		if (i < cgyhs.size() - 1) {
			Cgyh cgyh2 = cgyhs.get(i + 1);
			cgyh2.llCgyhArea = llCgyhArea;
			cgyh2.tvCgyhMore = tvCgyhMore;
			
			if(dhyhParams.indexOf(cgyh2.YHDM)>=0){
				cgyh2.DHYH = true;
			}
			
			((LinearLayout)lineLayout.getChildAt(1)).getChildAt(0).setTag(cgyh2);
			((LinearLayout)lineLayout.getChildAt(1)).getChildAt(0).setOnClickListener(cgyhClickListener);
			
			int id2 = CgzdActivity.this.getResources().getIdentifier("icon_"+cgyh2.getCode().toLowerCase(), "drawable", getPackageName());
			if(id2!=0){
				((ImageButton)((LinearLayout)lineLayout.getChildAt(1)).getChildAt(0)).setImageResource(id2);
			}
		}
		
		if (i < cgyhs.size() - 2) {
			Cgyh cgyh3 = cgyhs.get(i + 2);
			cgyh3.llCgyhArea = llCgyhArea;
			cgyh3.tvCgyhMore = tvCgyhMore;
			
			if(dhyhParams.indexOf(cgyh3.YHDM)>=0){
				cgyh3.DHYH = true;
			}
			
			((LinearLayout)lineLayout.getChildAt(1)).getChildAt(1).setTag(cgyh3);
			((LinearLayout)lineLayout.getChildAt(1)).getChildAt(1).setOnClickListener(cgyhClickListener);
			
			int id3 = CgzdActivity.this.getResources().getIdentifier("icon_"+cgyh3.getCode().toLowerCase(), "drawable", getPackageName());
			if(id3!=0){
				((ImageButton)((LinearLayout)lineLayout.getChildAt(1)).getChildAt(1)).setImageResource(id3);
			}
		}

		llCgyhArea.addView(lineLayout,
				llCgyhArea.getChildCount());
		
		return 1;
	}
	
	
	/**
	 * Both factory overrides hand the base activity this module's own progress and alert dialog
	 * classes.
	 */
	@Override
	protected ProgressDialog constructProgressDialog() {
		return new ProgressDailogv1(this);
	}

	@Override
	protected AlertDialog constructAlertDialog() {
		return new AlertDialogv1(this);
	}
}
