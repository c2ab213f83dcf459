/*
 * Wraps five server calls for identity and document checks. Each puts its arguments into a
 * RequestParameter, sends it through EasyHttpEngine.request to a fixed path and returns the
 * response body as a JSONObject. All except checkDn turn a failure to read the body into
 * {"success": false, "note": message}, so callers test success instead of catching; checkDn lets
 * the exception reach the caller.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class WskhJbxxData {

	/**
	 * 身份信息核查
	 * @param zjlb
	 * @param zjbh
	 */
	public static JSONObject checkSf(String zjlb, String zjbh){
		RequestParams params = new RequestParameter();
		params.put("zjlb", zjlb);
		params.put("zjbh", zjbh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/query/sfxxhc", params);
		JSONObject jo;
		// If reading the body throws, a new object with success false and the exception message as
		// note is returned instead, so callers read the same two keys either way.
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
	
	/**
	 * 加载合同协议
	 */
	public static JSONObject loadHtxy(String id){
		RequestParams params = new RequestParameter();
		params.put("id", id);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/query/queryHtxy", params);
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
	
	/**
	 * 校验证书DN
	 * @param khxm
	 * @param zjlb
	 * @param zjbh
	 * @throws Exception 
	 */
	public static JSONObject checkDn(String khxm, String zjlb, String zjbh) throws Exception{
		// Unlike the sibling calls, an exception from reading the body propagates, and bfjg is
		// always sent as "1".
		RequestParams params = new RequestParameter();
		params.put("khxm", khxm);
		params.put("zjlb", zjlb);
		params.put("zjbh", zjbh);
		params.put("bfjg", "1");
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/cert/checkDn", params);
		return response.getJsonObject();
	}
	
	/**
	 * 查询OCR信息
	 * @param sjh
	 */
	public static JSONObject getOcrData(String sjh) {
		// The phone number goes under key "sj", the same key the step calls use.
		RequestParams params = new RequestParameter();
		params.put("sj", sjh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/main/getOcrInfo", params);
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

	/**
	 * 校验OCR信息
	 * @param sjh
	 * @param yxlx
	 */
	public static JSONObject checkOcrData(String sjh, int yxlx ) {
		RequestParams params = new RequestParameter();
		params.put("sj", sjh);
		// yxlx is sent as its decimal string, so 2 becomes "2".
		params.put("yxlx", yxlx+"");
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/main/checkOcrInfo", params);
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
