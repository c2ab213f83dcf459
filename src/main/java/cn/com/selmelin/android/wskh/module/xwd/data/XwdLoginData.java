/*
 * Wraps two server calls: a login with customer number and password, and a fetch of an RSA public
 * key, each returning the server's JSON object. Both catch any exception from the request or the
 * parse and turn it into a JSON object with success false and the exception message under note, so
 * callers read the outcome from the object instead of catching.
 */
package cn.com.selmelin.android.wskh.module.xwd.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;

import org.json.JSONException;
import org.json.JSONObject;

public class XwdLoginData {
	
	public static JSONObject login(String khh,String password){
		JSONObject result = new JSONObject();
		try {
			RequestParams params = new RequestParams();
			params.put("khh", khh);
			// The password goes out as given; XwdLoginThread passes it already encoded by
			// AxCodec.encrptPwd.
			params.put("password", password);
			JsonHttpResponse response = EasyHttpEngine.request("/xwd/mobile/user/loginByMobile", params);
			result = response.getJsonObject();
		} catch (Exception e) {
			try {
				result.put("success", false);
				result.put("note", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
	
	public static JSONObject getRsaPublic(){
		JSONObject result = new JSONObject();
		try {
			RequestParams params = new RequestParams();
			// No parameters are sent; the key comes back in whatever shape the server's JSON
			// takes.
			JsonHttpResponse response = EasyHttpEngine.request("/xwd/mobile/user/getRSAPublic", params);
			result = response.getJsonObject();
		} catch (Exception e) {
			try {
				result.put("success", false);
				result.put("note", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return result;
	}
}
