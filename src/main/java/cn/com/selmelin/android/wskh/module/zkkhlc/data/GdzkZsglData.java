/*
 * Covers four cert-related server calls. requestCert and queryCert take khh as an argument and
 * throw on a failed read. downCert and detachedSign take khh from Config.gdzkKhh and fold read
 * errors into an object with success false and note. Each call sends bfjg as 1, written in upper
 * case inside downCert's nested JSON.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class GdzkZsglData {

	public static JSONObject requestCert(String khh, String jzr, String khsp) throws Exception {
		RequestParams p = new RequestParameter();
		p.put("khsp", khsp);
		p.put("khh", khh); // 客户号
		p.put("jzr", jzr); // 见证人
		p.put("bfjg", "1");
		JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/cert/certRequest", p);
		return response.getJsonObject();
	}

	public static JSONObject queryCert(String khh) throws Exception {
		RequestParams p = new RequestParameter();
		p.put("khh", khh);
		p.put("bfjg", "1");
		// Config.zssqLx is read at call time, so it must hold the intended value before queryCert
		// runs.
		p.put("zssqLx", Config.zssqLx);
		JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/cert/queryCert", p);
		return response.getJsonObject();
	}

	public static JSONObject downCert(String ckh, String sqm, String pkcs) {
		// The fields are packed into one JSON object and sent as a single string under p, next to
		// khh. BFJG goes in as the number 1, not the text "1" the other calls use.
		JSONObject p = new JSONObject();
		try {
			p.put("CKH", ckh);
			p.put("AUTHCODE", sqm);
			p.put("LX", "1");
			p.put("PKCS", pkcs);
			p.put("BFJG", 1);
		} catch (JSONException e) {
			// Rethrown unchecked so the method signature stays free of JSONException.
			throw new RuntimeException(e);
		}
		RequestParams r = new RequestParameter();
		r.put("p", p.toString());
		r.put("khh", Config.gdzkKhh);
		
		JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/cert/downLoadCert", r);
		
		JSONObject jo = null;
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

	public static JSONObject detachedSign(String sn, String dn, String value, String sign) {
		
		RequestParams r = new RequestParameter();
		r.put("sn", sn);
		r.put("dn", dn);
		r.put("value", value);
		r.put("sign", sign);
		r.put("bfjg", "1");
		r.put("khh", Config.gdzkKhh);
		
		JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/cert/detachedSign", r);
		
		JSONObject jo = null;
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
