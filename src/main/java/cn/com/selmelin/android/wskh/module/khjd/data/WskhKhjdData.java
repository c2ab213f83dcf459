/*
 * Wraps four account-opening endpoints, and each static method sends its arguments to a fixed path
 * through EasyHttpEngine and returns the JSON body. If reading the response throws, the method
 * returns a new object instead, with success set to false and the exception message under note.
 * Callers can therefore test optBoolean("success") and read optString("note") on any result
 * without a null check.
 */
package cn.com.selmelin.android.wskh.module.khjd.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class WskhKhjdData {
    /**
     * 查询开户进度
     */
    public static JSONObject getKhxx(String sjh) {
        // The phone number is sent under key sj, and the server's JSON comes back unchanged.
        RequestParams params = new RequestParameter();
        params.put("sj", sjh);
        JsonHttpResponse jsonHttpResponse = EasyHttpEngine.request("/wskh/mobile/query/queryKhxx", params);
        // This is built in advance so the catch branch has an object to fill; on success the
        // server object replaces it.
        JSONObject jo = new JSONObject();
        try {
            jo = jsonHttpResponse.getJsonObject();
        } catch (Exception e) {
        	try {
        		jo.put("success", false);
            	// If the exception message is null, org.json's put removes the key, so the result
            	// holds only success false.
            	jo.put("note", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        } 
        return jo;
    }

    public static JSONObject getKhztxx(String sjh) {
        RequestParams params = new RequestParameter();
        params.put("sj", sjh);
        JsonHttpResponse jsonHttpResponse = EasyHttpEngine.request("/wskh/mobile/query/queryKhztxx", params);
        JSONObject jo = new JSONObject();;
        try {
        	jo = jsonHttpResponse.getJsonObject();
		} catch (Exception e) {
        	try {
        		jo.put("success", false);
            	jo.put("note", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        } 
        return jo;
    }

	public static JSONObject renewCgyhzd(JSONObject formJson, String gtkhh, String zjzh, String sj) {
        RequestParams params = new RequestParameter();
        // The whole form is sent as its JSON text in a single string parameter, next to the three
        // identifiers.
        params.put("formJson",formJson.toString());
        params.put("gtkhh",gtkhh);
        params.put("zjzh",zjzh);
		params.put("sj", sj);
        JsonHttpResponse jsonHttpResponse = EasyHttpEngine.request("/wskh/mobile/main/renewCgyhzd", params);
		JSONObject jo = new JSONObject();;
		try {
			jo = jsonHttpResponse.getJsonObject();
		} catch (Exception e) {
			try {
        		jo.put("success", false);
            	jo.put("note", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
        return jo;
	}
	
	/**
	 * 绑定上海A股账号
	 */
	public static JSONObject renewShagzh(String khh, String gdh){
		RequestParams params = new RequestParameter();
		// Both account identifiers are passed exactly as given, with no phone number here.
		params.put("khh", khh);
		params.put("gdh", gdh);
		JsonHttpResponse jsonHttpResponse = EasyHttpEngine.request("/wskh/mobile/main/renewShagzh", params);
		JSONObject jo = new JSONObject();;
		try {
			jo = jsonHttpResponse.getJsonObject();
		} catch (Exception e) {
        	try {
        		jo.put("success", false);
            	jo.put("note", e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
        } 
        return jo;
   }
}
