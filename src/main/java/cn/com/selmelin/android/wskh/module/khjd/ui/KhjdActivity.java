/*
 * Shows an account-opening record and offers depository bank selection. onStart calls refresh, so
 * the getKhxx task reloads the record for the intent's phone number each time the screen becomes
 * visible, including on return from CgzdActivity. A successful reply goes to setData, which fills
 * the fields and stores bdid, gtkhh, zjzh and cgyhJson. The Cgzd button forwards those values with
 * DN, SN and sj to CgzdActivity, so it always sends what the last successful load left.
 */
package cn.com.selmelin.android.wskh.module.khjd.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.selmelin.android.app.BaseV4Activity;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv1;
import cn.com.selmelin.android.wskh.common.dialog.ProgressDailogv1;
import cn.com.selmelin.android.wskh.module.khjd.process.WskhKhjdThread;
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;

import org.json.JSONObject;

/**
 * 开户进度(主页面).
 */
public class KhjdActivity extends BaseV4Activity{
	@InjectView(R.id.et_khxm)
	TextView etKhxm;

	@InjectView(R.id.et_zjbh)
	TextView etZjbh;

	@InjectView(R.id.et_khh)
	TextView etKhh;
	
	@InjectView(R.id.et_zjzh)
	TextView etZjzh;
	
	@InjectView(R.id.et_khzt)
	TextView etKhzt;
	
	@InjectView(R.id.et_cgyh)
	TextView etCgyh;
	
	@InjectView(R.id.et_shagzh)
	TextView etShagzh;
	
	@InjectView(R.id.et_szagzh)
	TextView etSzagzh;
	
	@InjectView(R.id.et_szjjzh)
	TextView etSzjjzh;
	
	@InjectView(R.id.et_shjjzh)
	TextView etShjjzh;
	
	@InjectView(R.id.et_ymtzh)
	TextView etYmtzh;
	
	@InjectView(R.id.cgzd)
	Button btnCgzd;
	
	@InjectView(R.id.gdzd)
	Button btnGdzd;
	
	@InjectView(R.id.step)
	ImageView ivStep;
	
	String sjh = null;
	String DN = null;
	String SN = null;
	String bdid = null;
	String gtkhh = null;
	String zjzh = null;
	/**
	 * Starts as an empty JSON object, so CgzdActivity can parse it even before a load finishes.
	 * After setData it holds the reply's cgyhJson, or an empty string when the key is absent,
	 * which CgzdActivity fails to parse and so restores no choice.
	 */
	String cgyhJson = "{}";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wskh_khjd_detail_activity);
		
		Bundle data = getIntent().getExtras();
		if (data != null) {
			// Stored as sjh; refresh passes it to getKhxx, and the Cgzd button sends it back out
			// as sj.
			sjh = data.getString("sj");
			DN = data.getString("DN");
			SN = data.getString("SN");
		}
		
		btnCgzd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KhjdActivity.this, CgzdActivity.class);
				intent.putExtra("bdid", bdid);
				intent.putExtra("gtkhh", gtkhh);
				intent.putExtra("zjzh", zjzh);
				intent.putExtra("DN", DN);
				intent.putExtra("SN", SN);
				intent.putExtra("sj", sjh);
				intent.putExtra("cgyhJson", cgyhJson);
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * The text fields are blanked before being refilled, so no value from an earlier record
	 * survives. optString yields an empty string for absent keys.
	 */
	private void setData(JSONObject khdata){
		bdid = khdata.optString("bdid");
		etKhxm.setText(khdata.optString("khxm"));
		etZjbh.setText(khdata.optString("zjbh"));
		etKhh.setText("");
		etZjzh.setText("");
		etCgyh.setText("");
		etShagzh.setText("");
		etSzagzh.setText("");
		etSzjjzh.setText("");
		etShjjzh.setText("");
		etYmtzh.setText("");
		
		gtkhh = khdata.optString("gtkhh");
		etKhzt.setText(khdata.optString("statename"));
		etKhh.setText(khdata.optString("gtkhh"));
		zjzh = khdata.optString("zjzh");
		etZjzh.setText(khdata.optString("zjzh"));
		etYmtzh.setText(khdata.optString("ymth", ""));
		
		cgyhJson = khdata.optString("cgyhJson");
		
		// Bank selection is offered only when both account numbers are present and cgyhzdzt is
		// negative; a missing cgyhzdzt defaults to 0 and hides the button.
		if(!TextUtils.isEmpty(zjzh) && !TextUtils.isEmpty(gtkhh)
				&& khdata.optInt("cgyhzdzt", 0)<0){
			btnCgzd.setVisibility(View.VISIBLE);
		}else{
			btnCgzd.setVisibility(View.GONE);
		}
		
		etCgyh.setText(khdata.optString("cgyhzdztsm"));
		
		// For each of the four market accounts, a status of 0 picks the GDKH_ value. Anything
		// else, including the -1 default for a missing key, picks the GDDJ_ value.
		if(khdata.optInt("GDKH_SH", -1)==0){
			etShagzh.setText(khdata.optString("GDKH_SHSH"));
		}else{
			etShagzh.setText(khdata.optString("GDDJ_SH"));
		}
		
		// The designation button appears only when zdsx_sh is exactly "0". Each call replaces its
		// listener, which sends the current texts of etKhh and etShagzh to saveShagzh.
		if(khdata.optString("zdsx_sh").equals("0")){
			btnGdzd.setVisibility(View.VISIBLE);
			btnGdzd.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					WskhKhjdThread t = new WskhKhjdThread(KhjdActivity.this);
					t.setCancelable(false);
					t.setShowProgress(true);
					t.execute("saveShagzh", btnGdzd, etKhh.getText().toString(), 
							etShagzh.getText().toString());
				}
			});
		}else{
			btnGdzd.setVisibility(View.GONE);
		}
		
		if(khdata.optInt("GDKH_SZ", -1)==0){
			etSzagzh.setText(khdata.optString("GDKH_SZSZ"));
		}else{
			etSzagzh.setText(khdata.optString("GDDJ_SZ"));
		}
		
		if(khdata.optInt("GDKH_SJ", -1)==0){
			etSzjjzh.setText(khdata.optString("GDKH_SJSZ"));
		}else{
			etSzjjzh.setText(khdata.optString("GDDJ_SJ"));
		}
		
		if(khdata.optInt("GDKH_HJ", -1)==0){
			etShjjzh.setText(khdata.optString("GDKH_HJSH"));
		}else{
			etShjjzh.setText(khdata.optString("GDDJ_HJ"));
		}
		
	}
	
	/**
	 * On failure the reply's note is shown and the values already on screen stay.
	 */
	public void refresh(View view){
		WskhKhjdThread t = new WskhKhjdThread(this);
		t.setCancelable(false);
		t.setShowProgress(true);
		t.execute("getKhxx", sjh, new OnEditViewListener<JSONObject>() {

					@Override
					public void editView(InterruptThread thread,
							JSONObject data) {
						if(data.optBoolean("success")){
							setData(data);
						}else{
							MsgBuilder.sendMsg(KhjdActivity.this, 5, data.optString("note"));
						}
					}
				});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		refresh(null);
	}
	
	/**
	 * Back opens KhlcActivity and finishes this screen, both through the animation helpers.
	 */
	@Override
	public void back(View view) {
		Intent intent = new Intent(this, KhlcActivity.class);
		AnimationsUtil.startAnimActivity(this, intent);
		AnimationsUtil.finishAnimActivity(this);
	}
	
	@Override
	protected ProgressDialog constructProgressDialog() {
		return new ProgressDailogv1(this);
	}

	@Override
	protected AlertDialog constructAlertDialog() {
		return new AlertDialogv1(this);
	}
}
