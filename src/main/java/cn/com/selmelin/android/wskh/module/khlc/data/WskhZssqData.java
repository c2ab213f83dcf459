/*
 * Wraps the server's certificate endpoints as static calls that take plain strings and return the
 * server's JSON. Every call sends bfjg 1, as a form parameter or, in downCert, as BFJG inside p.
 * downCert and detachedSign take the phone number from Config.mobileNo, while requestCert and
 * queryCert take it from the caller.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Certificate requests of the account-opening flow, keyed by the phone number "sj". requestCert
 * and queryCert let errors propagate; downCert and detachedSign answer
 * {"success":false,"note":message} instead.
 */
public class WskhZssqData {

	/**
	 * 申请证书
	 * @param sj 手机号
	 * @param jzr 见证人
	 * @param khsp 客户视频
	 */
	public static JSONObject requestCert(String sj, String jzr, String khsp) throws Exception {
		RequestParams params = new RequestParameter();
		params.put("khsp", khsp);
		params.put("sj", sj);
		params.put("jzr", jzr);
		params.put("bfjg", "1");
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/cert/certRequest", params);
		return response.getJsonObject();
	}

	/**
	 * 查询证书申请状态
	 */
	public static JSONObject queryCert(String sj) throws Exception {
		RequestParams params = new RequestParameter();
		params.put("sj", sj);
		params.put("bfjg", "1");
		// The request type comes from the shared Config, not from a parameter.
		params.put("zssqLx", Config.zssqLx);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/cert/queryCert", params);
		return response.getJsonObject();
	}

	/**
	 * 下载证书: the certificate fields go as one JSON string in "p"; the phone number is the
	 * session's (Config.mobileNo).
	 */
	public static JSONObject downCert(String ckh, String sqm, String pkcs) {
		JSONObject jo;
		try {
			JSONObject p = new JSONObject();
			p.put("CKH", ckh);
			p.put("AUTHCODE", sqm);
			p.put("LX", "1");
			p.put("PKCS", pkcs);
			// Put as the number 1, while LX is the string "1"; the JSON text in p keeps this
			// difference.
			p.put("BFJG", 1);
			RequestParams params = new RequestParameter();
			// All certificate fields travel as one serialized JSON string.
			params.put("p", p.toString());
			params.put("sj", Config.mobileNo);
			JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/cert/downLoadCert", params);
			// The request itself is inside the try, so network failures also become success false
			// with a note.
			jo = response.getJsonObject();
		} catch (Exception e) {
			jo = new JSONObject();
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
	 * 签名验证: the server checks sign over value against the certificate of serial number sn and
	 * answers the signature's record id "recordid".
	 */
	public static JSONObject detachedSign(String sn, String dn, String value, String sign) {
		RequestParams params = new RequestParameter();
		params.put("sn", sn);
		params.put("dn", dn);
		params.put("value", value);
		params.put("sign", sign);
		params.put("bfjg", "1");
		params.put("sj", Config.mobileNo);
		// Unlike downCert, the request here is outside the try; only reading the response falls
		// back to success false.
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/cert/detachedSign", params);
		JSONObject jo;
		try {
			jo = response.getJsonObject();
		} catch (Exception e) {
			jo = new JSONObject();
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
