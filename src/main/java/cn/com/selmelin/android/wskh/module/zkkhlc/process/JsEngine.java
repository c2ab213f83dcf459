/*
 * JavaScript bridge for the records page: when the page calls showCustorm, it builds listview HTML
 * from the record JSON on the owner's uiHandler thread and passes it to the page's showInfo
 * function.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.process;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

class JsEngine {
	GdzkProgressThread owner;
	private final JSONObject openRecordJsonObject;
	WebView jsWebView;

	public JsEngine(GdzkProgressThread thread, WebView jsWebView, JSONObject openRecordJsonObject) {
		this.owner = thread;
		this.openRecordJsonObject= openRecordJsonObject;
		this.jsWebView = jsWebView;
	}

	@JavascriptInterface
	public void showCustorm() {
		
		// JavaScript interface methods run on a WebView background thread, so the work is posted
		// to the owner's handler before touching the WebView.
		owner.uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				StringBuffer tableBuffer = new StringBuffer();
				// If success is not true, the buffer stays empty and showInfo receives an empty
				// string.
				if (openRecordJsonObject.optBoolean("success", false)) {

					JSONArray recordArrays = openRecordJsonObject.optJSONArray("khbdInfo");

					if (recordArrays == null || recordArrays.length() <= 0) {// 没有一条申请数据
						tableBuffer.append("<ul data-role=\"listview\" data-inset=\"true\"><li><a href=\"#\"><span>");
						tableBuffer.append("无流水记录").append("</span>");
						tableBuffer.append("</a></li></ul>");
					} else {
						for (int i = 0; i < recordArrays.length(); i++) {
							JSONObject record = recordArrays.optJSONObject(i);
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							
							String SQRQ = "";
							try {
								// Turns yyyyMMdd text into yyyy-MM-dd; a missing or unparseable
								// value leaves SQRQ empty. Unlike the server text fields below, it
								// is not HTML-encoded, since it is formatter output.
								SQRQ =sdf.format(new SimpleDateFormat("yyyyMMdd").parse(record.optString("SQRQ")));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							String SQSJ = TextUtils.htmlEncode(record.optString("SQSJ"));
							String SHJG = "";
							// A missing SHJG reads as -1 (pending) and 0 is rejected; any other
							// value, not only 1, shows as approved.
							if ("-1".equals(record.optString("SHJG", "-1"))) {
								SHJG = "待审核";
							} else if ("0".equals(record.optString("SHJG", "-1"))) {
								SHJG = "审核不通过";
							} else {
								SHJG = "审核通过";
							}

							StringBuffer gdhBuffer = new StringBuffer();
							String gdhStr="";
							// Account numbers are listed only when SHJG is exactly 1, so any other
							// value shown as approved still gets the dashes placeholder. Each
							// account appears when its flag matches the codes listed; a missing
							// flag reads as -1 and is skipped.
							if("1".equals(record.optString("SHJG", "-1"))){//判断审核结果是否通过
								
								int GDKH_SH = record.optInt("GDKH_SH", -1);
								if (GDKH_SH == 1 || GDKH_SH == 9) {
									gdhBuffer.append(TextUtils.htmlEncode(record.optString("HAZH", "-1"))).append("<br/>");
								}
								int GDKH_SZ = record.optInt("GDKH_SZ", -1);
								if (GDKH_SZ == 1 || GDKH_SZ == 9) {
									gdhBuffer.append(TextUtils.htmlEncode(record.optString("SAZH", "-1"))).append("<br/>");
								}
								int GDKH_HJ = record.optInt("GDKH_HJ", -1);
								if (GDKH_HJ == 2 || GDKH_HJ == 9) {
									gdhBuffer.append(TextUtils.htmlEncode(record.optString("HJZH", "-1"))).append("<br/>");
								}
								int GDKH_SJ = record.optInt("GDKH_SJ", -1);
								if (GDKH_SJ == 2 || GDKH_SJ == 9) {
									gdhBuffer.append(TextUtils.htmlEncode(record.optString("SJZH", "-1"))).append("<br/>");
								}
							}
							gdhStr = gdhBuffer.toString();
							if(gdhStr.length()<1){
								gdhStr = "-----------";
							}else{
								// Drops the trailing separator: A<br/>B<br/> becomes A<br/>B.
								gdhStr = gdhStr.substring(0,gdhStr.lastIndexOf("<br/>"));
							}
							
							tableBuffer.append("<ul data-role=\"listview\" data-inset=\"true\">");
							tableBuffer.append("<li><a href=\"#\">申请日期<span  style=\"margin-left:20pt\">");
							tableBuffer.append(SQRQ).append("</span>");
							tableBuffer.append("</a></li>");
							tableBuffer.append("<li><a href=\"#\">申请时间<span  style=\"margin-left:20pt\">");
							tableBuffer.append(SQSJ).append("</span>");
							tableBuffer.append("</a></li>");
							tableBuffer.append("<li><a href=\"#\">审核结果<span  style=\"margin-left:20pt\">");
							tableBuffer.append(SHJG).append("</span>");
							tableBuffer.append("</a></li>");
							tableBuffer.append("<li><a href=\"#\">开通股东号<span  style=\"margin-left:20pt\">");
							tableBuffer.append(gdhStr).append("</span>");
							tableBuffer.append("</a></li></ul>");
						}
						
						
					}
				}
				// 转义后放入JS单引号字符串
				String tableHtml = tableBuffer.toString().replace("\\", "\\\\").replace("'", "\\'")
						.replace("\r", "\\r").replace("\n", "\\n");
				// Escaping backslashes first, above, keeps the backslashes added for quotes and
				// line breaks from being doubled. A ' in the HTML becomes \' so the quoted
				// argument here is not cut short.
				jsWebView.loadUrl("javascript:showInfo('" + tableHtml + "')");

			}
		});

	}
	
}
