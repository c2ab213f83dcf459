/*
 * Login screen that checks both input fields are filled, saves the cbJzzh state (and, when it is
 * checked, the entered username) to private preferences, then starts XwdLoginThread. It also leads
 * to KhlcActivity, to GdzkActivity when Config.isShowGdzk is set, and to ConfigPrefenceActivity
 * through a long-press context menu. The back key returns to XwdWebViewActivity instead of simply
 * closing.
 */
package cn.com.selmelin.android.wskh.module.xwd.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import cn.com.selmelin.android.app.BaseV4Activity;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.tools.config.ConfigPrefenceActivity;
import cn.com.selmelin.android.tools.dataprocess.lang.ValidationResult;
import cn.com.selmelin.android.tools.validation.SimpleValidation;
import cn.com.selmelin.android.tools.validation.SimpleValidationType;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv1;
import cn.com.selmelin.android.wskh.common.dialog.ProgressDailogv1;
import cn.com.selmelin.android.wskh.module.khlc.KhlcActivity;
import cn.com.selmelin.android.wskh.module.xwd.process.XwdLoginThread;
import cn.com.selmelin.android.wskh.module.zkkhlc.GdzkActivity;

public class LoginActivity extends BaseV4Activity {

	@InjectView(R.id.username_edit)
	EditText etUsername;
	@InjectView(R.id.password_edit)
	EditText etPassword;
	@InjectView(R.id.btn_login)
	private Button loginBtn;
	@InjectView(R.id.btn_mskh)
	private Button mskhBtn;
	@InjectView(R.id.btn_gdzkmskh)
	Button gdzkMskhBtn;
	@InjectView(R.id.cb_jzzh)
	CheckBox cbJzzh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wskh_login);

		// XwdWebViewActivity puts the checked tab id here when a session expires; getInt yields 0
		// when the key is absent. The value is handed unchanged to the login thread as its fourth
		// argument.
		final Integer checkedId = getIntent().getExtras().getInt("checkedId");
		// The "temp" file holds "jzzh" and "khh". They are read at the end of onCreate to prefill
		// the form and rewritten on each validated login.
		final SharedPreferences sp = getSharedPreferences("temp", Context.MODE_PRIVATE);
		// Without the flag, the button keeps its layout visibility and gets no listener.
		if(Config.isShowGdzk){
			gdzkMskhBtn.setVisibility(View.VISIBLE);
			gdzkMskhBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LoginActivity.this, GdzkActivity.class);
					startActivity(intent);
				}
			});
		}
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both fields are REQUIRED and their results are merged into vr, so login starts
				// only when vr.success holds after both checks.
				ValidationResult vr = SimpleValidation.validation(etUsername, true, getString(R.string.txt_login_khh), SimpleValidationType.REQUIRED);
				vr.merge(SimpleValidation.validation(etPassword, true, getString(R.string.txt_login_password), SimpleValidationType.REQUIRED));
				if(vr.success) {
					// Both keys are written before the login thread runs, so the choice is kept
					// even if login then fails.
					sp.edit().putBoolean("jzzh", cbJzzh.isChecked()).commit();
					if(cbJzzh.isChecked()) {
						sp.edit().putString("khh", etUsername.getText().toString()).commit();
					} else {
						// Storing "" when unchecked overwrites a previously saved username, so the
						// next launch prefills an empty field.
						sp.edit().putString("khh", "").commit();
					}
					XwdLoginThread t = new XwdLoginThread(LoginActivity.this);
					t.setShowProgress(true);
					t.setCancelable(false);
					// Arguments go in this order: action "login", username, password, checkedId.
					t.execute("login", etUsername.getText().toString(), etPassword.getText().toString(), checkedId);
				}
			}
		});
		mskhBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, KhlcActivity.class);
				AnimationsUtil.startAnimActivity(LoginActivity.this, intent);
			}
		});

		// This runs after the listeners are set. The defaults "" and false apply when nothing has
		// been saved yet.
		etUsername.setText(sp.getString("khh", ""));
		cbJzzh.setChecked(sp.getBoolean("jzzh", false));

		// Registering the content root lets a long press anywhere open the menu built in
		// onCreateContextMenu.
		registerForContextMenu(findViewById(android.R.id.content));
	}

	@Override
	protected ProgressDialog constructProgressDialog() {
		return new ProgressDailogv1(this);
	}

	@Override
	protected AlertDialog constructAlertDialog() {
		return new AlertDialogv1(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("设置");
		// Item id 1 is the only one matched in onContextItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, "环境设置");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// Id 1 opens the preference screen; any other id falls through to the superclass.
		switch (item.getItemId()) {
			case 1: {
				Intent intent = new Intent(this, ConfigPrefenceActivity.class);
				AnimationsUtil.startAnimActivity(this, intent);
				handled = true;
				break;
			}
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean handled;
		// Returning true consumes the back key, so the default finish-only behaviour is skipped.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(this, XwdWebViewActivity.class);
			AnimationsUtil.startAnimActivity(this, intent);
			this.finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	} 
}
