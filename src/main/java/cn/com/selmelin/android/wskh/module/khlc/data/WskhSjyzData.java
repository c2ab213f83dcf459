/*
 * Sends the phone verification-code requests and returns the raw JsonHttpResponse, leaving body
 * parsing and error handling to the caller.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.util.RequestParameter;

public class WskhSjyzData {
	
	/**
	 * 获取验证码
	 * @param sjh
	 * @param dxlx
	 */
	public static JsonHttpResponse getYzm(String sjh, String dxlx){
		RequestParams params = new RequestParameter();
		params.put("sj", sjh);
		params.put("dxlx", dxlx);
		return EasyHttpEngine.request("/wskh/mobile/login/getSjyzmByTP", params);
	}
	
	/**
	 * 获取验证码
	 * @param sjh
	 */
	public static JsonHttpResponse getYzm(String sjh){
		RequestParams params = new RequestParameter();
		params.put("sj", sjh);
		return EasyHttpEngine.request("/wskh/mobile/login/getSjyzm", params);
	}
	
	/**
	 * 检查验证码
	 * @param sjh
	 * @param yzm
	 * @return response
	 */
	public static JsonHttpResponse checkYzm(String sjh, String yzm){
		RequestParams params = new RequestParameter();
		params.put("sj", sjh);
		params.put("yzm", yzm);
		// The check posts to the loginBysj path, with khzd always fixed at "5".
		params.put("khzd", "5");
		return EasyHttpEngine.request("/wskh/mobile/main/loginBysj", params);
	}
}
