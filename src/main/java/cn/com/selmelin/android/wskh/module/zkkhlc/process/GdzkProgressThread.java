/*
 * Loads the account-opening record list on the calling thread. When the server reports success, it
 * shows the list in a dialog whose WebView page renders the records through a JsEngine bridge.
 * Status and error texts go to uiHandler through MsgBuilder, and all view work is posted to that
 * handler.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.widget.dialog.CustomDialog;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkProgressData;

import org.json.JSONObject;

@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
public class GdzkProgressThread extends InterruptThread {
	public GdzkProgressThread(Context context) {
		super(context);
	}

	/**
	 * 开户记录
	 */
	public void showOpenRecord() {
		try {
			MsgBuilder.sendMsg(uiHandler, 1, "开户记录流水记录加载中...");
			JSONObject openRecordJsonObject = GdzkProgressData.getOpenRecords();
			LogUtils.d("数据＝＝＝" + openRecordJsonObject.toString());
			// A missing success flag counts as failure; the server's note is then sent with code
			// 5, the same code used below for the exception text.
			if (!openRecordJsonObject.optBoolean("success", false)) {
				MsgBuilder.sendMsg(uiHandler, 5, openRecordJsonObject.optString("note"));
			} else {
				// The dialog and WebView are built on the handler's thread, so this work is
				// posted; exceptions thrown inside it are not caught by the catch block here.
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						CustomDialog customDialog = new CustomDialog(context, R.layout.html_layout,
								new CustomDialog.DialogCreateListener() {
									
									@Override
									public void onCreate(LinearLayout contentRootView) {
										WebView webView = contentRootView.findViewById(R.id.html_view);
										WebSettings ws = webView.getSettings();
										ws.setJavaScriptEnabled(true);
										ws.setCacheMode(WebSettings.LOAD_NO_CACHE);// 关闭WebView中缓存
										String userAgent = ws.getUserAgentString();
										ws.setUserAgentString(userAgent + "-ApexWebView");
										// Registered before loadUrl so the page sees ApexJs when
										// it loads. The bridge gets the same JSON already checked
										// above and uses this thread's uiHandler.
										webView.addJavascriptInterface(new JsEngine(GdzkProgressThread.this, webView,openRecordJsonObject), "ApexJs");
										webView.loadUrl("file:///android_asset/gdzkQuery.html");
										webView.getSettings().setBuiltInZoomControls(true);// 设置显示缩放按钮
										webView.getSettings().setSupportZoom(true);// 支持缩放
									}
								});

						customDialog.setSizePercent(1.0f, 0.8f);
						customDialog.setTitleText("开户记录流水");
						customDialog.setTitleIcon(R.drawable.text_icon);
						customDialog.show();
					}
				});

				
			}
		} catch (Exception e) {
			String note = e.getMessage();
			MsgBuilder.sendMsg(uiHandler, 5, "获取开户流水记录失败,请联系客服人员\n[原因:" + note + "]");
		}
	}
	
	
}
