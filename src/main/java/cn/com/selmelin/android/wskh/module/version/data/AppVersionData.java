/*
 * Sends the installed package name and version name to the server's Android check endpoint and
 * returns its JSON reply, and builds the download address from the same server base. A failed
 * request or parse gives a JSON object with success false and the error text under note.
 */
package cn.com.selmelin.android.wskh.module.version.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionData {

	public static JSONObject checkVersion(String appPackage, String versionName){
		
		RequestParams params = new RequestParameter();
		params.put("appPackage", appPackage);
		params.put("versionName", versionName);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/checkAndroid", params);

		// Starts empty so the catch block has an object to mark as failed when the request throws.
		JSONObject jo = new JSONObject();
		try {
			jo = response.getJsonObject();
		}catch (Exception e) {
			try {
				jo.put("success", false);
				jo.put("note", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jo;
	}
	
	public static String getDownLoadUrl(){
		return EasyHttpEngine.getServer() + "/wskh/mobile/android";
	}
}
