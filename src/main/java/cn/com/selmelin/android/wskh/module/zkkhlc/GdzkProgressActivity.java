/*
 * Shows four name/status pairs, the Config.gdzkKhh value, and the khxm and khzt values. All of
 * these except Config.gdzkKhh come from the starting intent's extras. onCreate() copies the extras
 * into fields, marking one particular status value in red HTML. onStart() then writes every field
 * into its view, rendering the status fields as HTML. The query button starts a GdzkProgressThread
 * with "showOpenRecord", and back() returns to GdzkActivity.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.selmelin.android.app.BaseV4Activity;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv1;
import cn.com.selmelin.android.wskh.common.dialog.ProgressDailogv1;
import cn.com.selmelin.android.wskh.module.zkkhlc.process.GdzkProgressThread;

public class GdzkProgressActivity extends BaseV4Activity{

	@InjectView(R.id.btnQuery)
	Button btnQuery;
	@InjectView(R.id.step)
	ImageView ivStep;
	@InjectView(R.id.et_gdzkshagname)
	TextView etShagName;
	@InjectView(R.id.et_gdzkszagname)
	TextView etSzagName;
	@InjectView(R.id.et_gdzkshjjname)
	TextView etShjjName;
	@InjectView(R.id.et_gdzkszjjname)
	TextView etSzjjName;
	@InjectView(R.id.et_gdzkshag)
	TextView etShag;
	@InjectView(R.id.et_gdzkszag)
	TextView etSzag;
	@InjectView(R.id.et_gdzkshjj)
	TextView etShjj;
	@InjectView(R.id.et_gdzkszjj)
	TextView etSzjj;
	@InjectView(R.id.et_gdzkkhh)
	TextView etKhh;
	@InjectView(R.id.et_gdzkkhxm)
	TextView etKhxm;
	@InjectView(R.id.et_gdzkkhzt)
	TextView etKhzt;
	
	/**
	 * The four status fields may hold HTML markup after getStatusValue(); the rest are plain text.
	 */
	private String shagstatus;
	private String szagstatus;
	private String shjjstatus;
	private String szjjstatus;
	private String shagname;
	private String szagname;
	private String shjjname;
	private String szjjname;
	private String khxm;
	private String khzt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gdzk_progress_activity);

		// Without extras, every field stays null.
		Bundle data = getIntent().getExtras();
		if (data != null) {
			shagstatus = getStatusValue(data.getString("shagstatus"));
			szagstatus = getStatusValue(data.getString("szagstatus"));
			shjjstatus = getStatusValue(data.getString("shjjstatus"));
			szjjstatus = getStatusValue(data.getString("szjjstatus"));
			khxm =data.getString("khxm");
			khzt =data.getString("khzt");
			shagname = data.getString("shagname");
			szagname = data.getString("szagname");
			shjjname = data.getString("shjjname");
			szjjname = data.getString("szjjname");
		}
		btnQuery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new thread is started for each click.
				GdzkProgressThread	thread = new GdzkProgressThread(GdzkProgressActivity.this);
				thread.setShowProgress(true);
				thread.execute("showOpenRecord");
			}
		});
	}
	
	/***
	 * 新开的status value加标识
	 */
	private String getStatusValue(String value){
		// Only an exact match on one fixed string is wrapped in a red font tag; any other value,
		// including null, is returned unchanged.
		if ("\u65b0\u5f00".equals(value)) {
			value = "<font color='red'>"+value+"</font>";
		}
		return value;
	}

	/***
	 * 展示
	 */
	private void setData(){
		// Runs from onStart(), so the views are refilled each time the activity becomes visible.
		etShagName.setText(shagname);
		etSzagName.setText(szagname);
		etShjjName.setText(shjjname);
		etSzjjName.setText(szjjname);
		etKhh.setText(Config.gdzkKhh);
		etKhxm.setText(khxm);
		etKhzt.setText(khzt);
		etShag.setText(Html.fromHtml(shagstatus));
		etSzag.setText(Html.fromHtml(szagstatus));
		etShjj.setText(Html.fromHtml(shjjstatus));
		etSzjj.setText(Html.fromHtml(szjjstatus));
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        setData();
    }
	
	@Override
	public void back(View v) {
		// Opens GdzkActivity with an animation and finishes this activity.
		Intent intent=new Intent(this,GdzkActivity.class);
		AnimationsUtil.startAnimActivity(this, intent);
		AnimationsUtil.finishAnimActivity(this);
	}
	

    @Override
    protected ProgressDialog constructProgressDialog() {
        // Supplies the dialog types the base activity uses for its progress and alert dialogs.
        return new ProgressDailogv1(this);
    }

    @Override
    protected AlertDialog constructAlertDialog() {
        return new AlertDialogv1(this);
    }
	
	
}
