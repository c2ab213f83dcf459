/*
 * Hosts a WebView on pages from EasyHttpEngine.getServer(), with four bottom tabs whose URLs get
 * the session uuid appended by getUrl. At startup, MyVersionTask checks the app version in the
 * background and may show an update dialog. The WebView client sends timeout URLs back to
 * LoginActivity after clearing session cookies, hands tel: and app-download links to other
 * activities, and drives the loading prompt through MsgBuilder messages 1 and 2. WebJsInterface is
 * exposed as "ApexJs" and shares data with the activity; onActivityResult reads its "uploadUrl"
 * and "yxlx" to run UploadThread, whose results are reported to page JavaScript functions. The
 * back key gives a double-press exit on top pages and otherwise calls the page's own back handler.
 */
package cn.com.selmelin.android.wskh.module.xwd.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.com.selmelin.android.app.BaseV4Activity;
import cn.com.selmelin.android.app.util.InjectView;
import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.webview.ApexDownloadListener;
import cn.com.selmelin.android.tools.webview.ApexWebChromeClient;
import cn.com.selmelin.android.tools.webview.ApexWebViewClient;
import cn.com.selmelin.android.util.AnimationsUtil;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.common.app.WskhApplication;
import cn.com.selmelin.android.wskh.common.dialog.AlertDialogv1;
import cn.com.selmelin.android.wskh.common.dialog.ProgressDailogv2;
import cn.com.selmelin.android.wskh.module.version.data.AppVersionData;
import cn.com.selmelin.android.wskh.module.xwd.process.WebJsInterface;
import cn.com.selmelin.android.wskh.util.UriUtil;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class XwdWebViewActivity extends BaseV4Activity {

	@InjectView(R.id.webview)
	WebView webView;

	@InjectView(R.id.dk_btn)
	RadioButton btnDk;
	@InjectView(R.id.hk_btn)
	RadioButton btnHk;
	@InjectView(R.id.me_btn)
	RadioButton btnMe;
	@InjectView(R.id.sy_btn)
	RadioButton btnSy;
	@InjectView(R.id.menu_group)
	RadioGroup rgMenu;

	WebJsInterface wji;

	/**
	 * This is refreshed in onCreate and again on MyVersionTask's background thread.
	 */
	private String url = EasyHttpEngine.getServer();
	/**
	 * Taken from the "uuid" intent extra and restored from saved state; getUrl appends it to every
	 * tab URL.
	 */
	private String uuid = "";
	//在以下页面点击返回键时，提示再按一次退出应用
	private String[] topPageList = { "/xwd/mobile/jk/xzcp", "/xwd/mobile/user/me", "/xwd/mobile/welcome/sy", "file:///android_asset/404.html" };

	/**
	 * onActivityResult handles only results whose requestCode equals this value.
	 */
	public static final int FILECHOOSER_RESULTCODE = 99;
	ValueCallback<Uri> mUploadMessage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xwd_webview);

		url = EasyHttpEngine.getServer();

		// The version check runs alongside page setup; only its onPostExecute touches the UI.
		new MyVersionTask().execute();

		//通过判断View区域的大小来判断此时是否弹出软键盘
		final View activityRootView = findViewById(R.id.fragWebview);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Example: a root of 1920 px and a view of 1200 px give a diff of 720,
						// which is over 100, so the tab bar is hidden while the keyboard is up.
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
						if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
							rgMenu.setVisibility(View.GONE);
						} else {
							rgMenu.setVisibility(View.VISIBLE);
						}
					}
				});

		// The clients and the JS bridge must be installed before any loadUrl below, so that the
		// first page already has them.
		initWebview();

		btnDk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl(getUrl(url + topPageList[0]));
			}
		});

		btnMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl(getUrl(url + topPageList[1]));
			}
		});

		btnHk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The wdjk path is not in topPageList, so back from this tab goes to the page's JS
				// handler instead of the exit prompt.
				webView.loadUrl(getUrl(url + "/xwd/mobile/hk/wdjk"));
			}
		});

		btnSy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl(getUrl(url + topPageList[2]));
			}
		});

		// LoginActivity's back key starts this activity with no extras. In that case the empty
		// bundle gives a null uuid, checkedId 0 and bczyTx false, which selects the sy tab.
		Bundle data;
		if (getIntent().getExtras() != null) {
			data = getIntent().getExtras();
		} else {
			data = new Bundle();
		}
		uuid = data.getString("uuid");
		int checkedId = data.getInt("checkedId");
		boolean bczyTx = data.getBoolean("bczyTx");
		// Only a fresh start loads a page here; on recreation, onRestoreInstanceState reloads the
		// saved URL.
		if (savedInstanceState == null) {
			if (bczyTx) {
				((RadioButton) findViewById(checkedId)).setChecked(true);
				// getUrl always leaves a "?" in the URL, so pageName is added with "&". Its value
				// is the tag of the radio button whose id was passed.
				webView.loadUrl(getUrl(url + "/xwd/mobile/user/bczy_tx") + "&pageName=" + (String) findViewById(checkedId).getTag());
			} else {
				// performClick runs that tab's listener, so the page loaded is the one the tab
				// normally opens.
				if (checkedId != 0) {
					((RadioButton) findViewById(checkedId)).setChecked(true);
					((RadioButton) findViewById(checkedId)).performClick();
				} else {
					btnSy.setChecked(true);
					webView.loadUrl(url + topPageList[2]);
				}
			}
		}
	}

	private String getUrl(String targetUrl) {
		// Example: "/a?x=1" becomes "/a?x=1&uuid=U" and "/a" becomes "/a?uuid=U".
		return targetUrl.indexOf("?") != -1 ? targetUrl + "&uuid=" + uuid : targetUrl + "?uuid=" + uuid;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebview() {
		webView.setWebChromeClient(new V4ApexWebChromeClient());
		webView.setWebViewClient(new V4ApexWebViewClient());
		webView.setDownloadListener(new ApexDownloadListener(webView.getContext()));
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		// The three tab buttons are stored under string keys. The same object later supplies
		// "uploadUrl" and "yxlx" to onActivityResult.
		wji = new WebJsInterface(this, webView);
		wji.addData("btnMe", btnMe);
		wji.addData("btnHk", btnHk);
		wji.addData("btnDk", btnDk);
		webView.addJavascriptInterface(wji, "ApexJs");

		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setUserAgentString(ws.getUserAgentString() + "-ApexWebView");
	}

	@Override
	protected ProgressDialog constructProgressDialog() {
		return new ProgressDailogv2(this);
	}

	@Override
	protected AlertDialog constructAlertDialog() {
		return new AlertDialogv1(this);
	}

	public class V4ApexWebChromeClient extends ApexWebChromeClient {

		@Override
		// webview加载过程
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		// 收到页面标题时关闭加载提示
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Message 2 closes the loading prompt once a title arrives.
			MsgBuilder.sendMsg(XwdWebViewActivity.this, 2);
		}
	}

	public class V4ApexWebViewClient extends ApexWebViewClient {
		/**
		 * 安卓4.4及以上版本在页面开始加载后置位，onPageFinished时据此关闭加载提示
		 */
		private volatile boolean FLAG = false;


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start shows the prompt. On KitKat and later, FLAG also lets onPageFinished
			// close it; below KitKat, only a title or an error closes it.
			MsgBuilder.sendMsg(XwdWebViewActivity.this, 1, "加载中...");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // 安卓4.4及以上版本
				FLAG = true;
			}
		}

		/**
		 * Returning true means the app handled the URL and the WebView does not load it; false
		 * lets the WebView load it normally. The timeout check comes first.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean rtn = true;
			if (url.endsWith("timeout.jsp") || url.endsWith("toLogin")) { //session过期，返回至登录界面
				// Session cookies are dropped, and the current tab id travels to LoginActivity,
				// which passes it to the login thread.
				clearSessionCookie();
				Intent intent = new Intent(XwdWebViewActivity.this, LoginActivity.class);
				intent.putExtra("checkedId", rgMenu.getCheckedRadioButtonId());
				AnimationsUtil.startAnimActivity(XwdWebViewActivity.this, intent);
				XwdWebViewActivity.this.finish();
			} else if (url.startsWith("tel:")) { //电话
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
			} else if (url.endsWith("/wskh/mobile/android")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} else {
				rtn = false;
			}
			return rtn;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// The bundled 404 page is in topPageList, so back from it triggers the exit prompt.
			webView.loadUrl("file:///android_asset/404.html");
			MsgBuilder.sendMsg(XwdWebViewActivity.this, 2);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (FLAG) {
				// Resetting FLAG makes a repeated onPageFinished for the same load send no second
				// message 2.
				FLAG = false;
				MsgBuilder.sendMsg(XwdWebViewActivity.this, 2);
			}
		}
	}

	//上一次按返回键的时间及两次按键的最大间隔
	private long firstTime = 0;
	/**
	 * Maximum gap, in milliseconds, between two back presses that still exits.
	 */
	private static long time = 1000;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean isTopPage = false;
			for (String topPage: topPageList) {
				// A null URL counts as a top page. Matching is by substring, so a top path
				// followed by a query string still matches.
				if (webView.getUrl() == null || webView.getUrl().indexOf(topPage) >= 0) {
					isTopPage = true;
					break;
				}
			}
			if (isTopPage) {
				callQuite();
			} else {
				// Non-top pages delegate back navigation to the page's ApexJs_callBackAction. Both
				// branches return true, so the key never reaches the superclass.
				webView.loadUrl("javascript:ApexJs_callBackAction()");
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void callQuite() {
		// Example: a first press at t=5000 stores firstTime and shows the prompt. A press at 5600
		// (gap 600 ≤ 1000) exits; a press at 6200 (gap 1200) shows the prompt again and resets
		// firstTime.
		if (firstTime == 0 || System.currentTimeMillis() - firstTime > time) { // 如果两次按键时间间隔大于1秒，则不退出
			firstTime = System.currentTimeMillis();
			MsgBuilder.sendMsg(this, 3, "再按一次退出应用");
		} else { //如果两次按键时间间隔小于1秒，则退出应用
			clearSessionCookie();
			WskhApplication.exitApp();
			System.exit(-1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The URL and uuid are restored in onRestoreInstanceState, which runs after onCreate has
		// skipped its initial load.
		outState.putString("url", webView.getUrl());
		outState.putString("uuid", uuid);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		uuid = savedInstanceState.getString("uuid");
		webView.loadUrl(savedInstanceState.getString("url"));
	}

	private void clearSessionCookie() {
		// 清空session cookie
		CookieSyncManager.createInstance(XwdWebViewActivity.this);
		CookieSyncManager.getInstance().startSync();
		CookieManager cm = CookieManager.getInstance();
		cm.removeSessionCookie();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			// uri is null when the chooser was cancelled or returned no intent. The upload starts
			// only when a file path can be resolved.
			Uri uri = (intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null);
			UploadThread t = new UploadThread(this);
			t.setShowProgress(true);
			String filename = UriUtil.getImageAbsolutePath(this, uri);
			if (filename != null) {
				// The arguments after "upload" match upload's parameters: URL, yxlx and file.
				t.execute("upload", (String) wji.getData("uploadUrl"), (String) wji.getData("yxlx"), new File(filename));
			}
		}
	}

	public class UploadThread extends InterruptThread {

		public UploadThread(Context context) {
			super(context);
		}

		/**
		 * This runs off the UI thread, so every WebView call is posted to uiHandler. onUploadEnd
		 * is posted after whichever outcome occurred, including a FileNotFoundException, which
		 * posts no onUploadFail.
		 */
		public void upload(String urlPath, String yxlx, File file) {
			// 发送yxlx
			RequestParams params = new RequestParams();
			params.put("yxlx", yxlx);
			try {
				JsonHttpResponse result = EasyHttpEngine.uploadFile(urlPath, params, file);
				final JSONObject jo = result.getJsonObject();
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (jo.optBoolean("success")) {
							// On success, the whole response JSON is passed as a quoted string; on
							// failure, only its "note" field is passed.
							webView.loadUrl("javascript:onUploadSuccess(" + jsString(jo.toString()) + ")");
						} else {
							webView.loadUrl("javascript:onUploadFail(" + jsString(jo.optString("note")) + ")");
						}
					}
				});
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (final Exception e) {
				e.printStackTrace();
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:onUploadFail(" + jsString(e.getMessage()) + ")");
					}
				});
			}
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:onUploadEnd()");
				}
			});
		}

		private String jsString(String value) {
			return JSONObject.quote(String.valueOf(value))
					.replace("%", "\\u0025")
					.replace("\u2028", "\\u2028")
					.replace("\u2029", "\\u2029");
		}
	}

	class MyVersionTask extends AsyncTask<Void, String, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Starts empty, so if the package lookup fails, optBoolean("success") is false and no
			// dialog appears.
			JSONObject result = new JSONObject();
			try {
				url = EasyHttpEngine.getServer();
				//判断是否需要升级
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				String packageName = pi.packageName;
				String versionName = pi.versionName;
				// currentThreadTimeMillis counts this thread's CPU time, not elapsed wall time.
				long begin = SystemClock.currentThreadTimeMillis();
				result = AppVersionData.checkVersion(packageName, versionName);
				long end = SystemClock.currentThreadTimeMillis();
				LogUtils.d("调用checkVersion执行时间：" + (end - begin) + "ms");
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A dialog appears only when both "success" and "hasNewVersion" are true.
			if (result.optBoolean("success")) {
				boolean allowUse = result.optBoolean("allowUse");
				boolean hasNewVersion = result.optBoolean("hasNewVersion");
				if (hasNewVersion) {
					showUpdateDailog(allowUse, hasNewVersion);
				}
			}
		}

		public void showUpdateDailog(boolean allowUse, boolean hasNewVersion) {
			if (hasNewVersion) {
				AlertDialog.Builder builder = new AlertDialog.Builder(XwdWebViewActivity.this);
				// Confirming opens AppVersionData's download URL and then exits the app.
				builder.setMessage(R.string.txt_xbbsj).setPositiveButton(R.string.txt_xbbsj_s, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 更新
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(AppVersionData.getDownLoadUrl()));
						startActivity(i);
						// 退出应用
						WskhApplication.exitApp();
						System.exit(1);
					}
				});
				// Without allowUse there is no negative button, so the dialog offers only the
				// update.
				if (allowUse) {
					builder.setNegativeButton(R.string.txt_xbbsj_f, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
				}
				AlertDialog dialog = builder.create();
				// 设置当触摸对话框其他地方，对话框不消失
				dialog.setCanceledOnTouchOutside(false);
				// A cancel, such as the back key, only dismisses the dialog.
				dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

}
