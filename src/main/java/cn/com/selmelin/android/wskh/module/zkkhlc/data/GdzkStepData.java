/*
 * Wraps four server calls that work on named steps. loadStep posts stepname and khh to gotoStep,
 * loadStepData posts them to getStepInfo, saveStepData adds the form as a JSON string for
 * saveStepInfo, and commitStep sends only khh to gdkhCommit. Each returns the parsed reply, and
 * each turns a failed read into an object with success false and the exception message under note,
 * so callers test success instead of catching.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开户流程步骤交互类
 *
 */
public class GdzkStepData {

	public static JSONObject loadStep(String stepKey, String khh) {
		RequestParams p = new RequestParameter();
		p.put("stepname", stepKey);
        p.put("khh", khh);
		JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/main/gotoStep", p);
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

	public static JSONObject loadStepData(String stepKey, String khh) {
		RequestParams p = new RequestParameter();
		p.put("stepname", stepKey);
        p.put("khh", khh);
		JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/main/getStepInfo", p);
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

	public static JSONObject saveStepData(String stepKey, JSONObject data, String khh) {
		RequestParams p = new RequestParameter();
		p.put("stepname", stepKey);
		// The whole form goes as one string field. A null data throws NullPointerException here,
		// before any request is sent.
		p.put("formjson", data.toString());
        p.put("khh", khh);
		JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/main/saveStepInfo", p);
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

	public static JSONObject commitStep(String khh) {
		RequestParams p = new RequestParameter();
        // Unlike the other three calls, no stepname is sent; the request carries khh alone.
        p.put("khh", khh);
		JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/main/gdkhCommit", p);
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
