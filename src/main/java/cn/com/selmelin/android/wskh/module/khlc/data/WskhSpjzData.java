/*
 * Requests video-witness data for a phone number from the getUUID path and returns the body as a
 * JSONObject. If reading the body throws, it returns {"success": false, "note": message} instead,
 * so the caller only checks success.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class WskhSpjzData {
	
	/**
	 * 获取视频见证信息
	 * @param sjh
	 */
	public static JSONObject getVideoURL(String sjh){
		RequestParams params = new RequestParameter();
		params.put("sj", sjh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/cowork/getUUID", params);
		JSONObject jo;
		try {
			jo = response.getJsonObject();
		} catch (Exception e) {
			jo=new JSONObject();
			try {
				jo.put("success", false);
				jo.put("note",e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jo;
	}
}
