/*
 * Fetches one agreement's HTML on the calling thread and shows it in a dialog. Showing the dialog
 * marks that agreement read, and the consent box is ticked once every agreement view has been
 * read.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.process;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.widget.dialog.CustomDialog;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkZqzhData;

import org.json.JSONObject;

public class GdzkZqzhThread extends InterruptThread {
	public GdzkZqzhThread(Context context) {
		super(context);
	}

	/**
	 * 从服务器获取不同的协议
	 * @param xyid 协议id
	 * @param tvHtxys 用于记录协议是否阅读
	 * @param htbt 合同标题
	 * @param cbHtxy 判断是否全部阅读
	 * @param tvHtxy 判断是否阅读的标志
	 */
	public void showHtxy(String xyid,final TextView[] tvHtxys,final String htbt, final CheckBox cbHtxy, final TextView tvHtxy) {
		try {
			MsgBuilder.sendMsg(uiHandler, 1, "协议内容加载中...");
			// Only this fetch and the messages run inside the try; a failure here reports the
			// agreement title and cause with code 5, while errors in the posted dialog code escape
			// this catch.
			final JSONObject xyJsonObject = GdzkZqzhData.getXynr(xyid);
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					CustomDialog customDialog = new CustomDialog(context, R.layout.html_layout, new CustomDialog.DialogCreateListener() {
						
						@Override
						public void onCreate(LinearLayout contentRootView) {
							WebView webView = contentRootView.findViewById(R.id.html_view);
							// A missing XYNR field gives an empty string, so the dialog opens
							// blank rather than failing.
							webView.loadDataWithBaseURL(null, xyJsonObject.optString("XYNR"), "text/html", "UTF-8", null);
							webView.getSettings().setBuiltInZoomControls(true);// 设置显示缩放按钮
							webView.getSettings().setSupportZoom(true);// 支持缩放
						}
					});

					customDialog.setSizePercent(1.0f, 0.8f);
					customDialog.setTitleText(htbt);
					customDialog.setTitleIcon(R.drawable.text_icon);
					
					customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							// The read mark is set when the dialog is shown, not when it is
							// closed. Example: with three views where two are already tagged and
							// tvHtxy is the third, num ends at 0 and the box is checked; an empty
							// array also checks it. The box is never unchecked here.
							tvHtxy.setTag(R.id.readKey, true);
							int num = 0;
							for (int i = 0; i < tvHtxys.length; i++) {
								if(tvHtxys[i].getTag(R.id.readKey) ==null){
									num ++;
								}
							}
							if(num==0){
								cbHtxy.setChecked(true);
							}
						}
					});
					customDialog.show();
				}
			});


		} catch (Exception e) {
			String note = e.getMessage();
			MsgBuilder.sendMsg(uiHandler, 5, "获取"+htbt+",协议失败,请联系客服人员\n[原因:" + note + "]");
		}
	}
}
