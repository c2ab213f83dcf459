/*
 * Holds the server calls for the step flow, keyed by the phone number sent as "sj": moving to a
 * step, reading and saving its form data, querying account records, loading dictionary and branch
 * lists, and the final commit. Most return the body as a JSONObject, or {"success": false, "note":
 * message} if reading it throws. saveCurrentStep turns any unsuccessful result into an exception,
 * and the list loaders throw on failure while filling the caller's list.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.widget.dict.DictData;
import cn.com.selmelin.android.widget.dict.SimpleDictData;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WskhStepData {
	
	/**
	 * Posts the step name and phone to gotoStep and returns the body, or the success-false object
	 * on failure.
	 */
	public static JSONObject loadStep(String stepName, String sjh){
		RequestParams params = new RequestParameter();
		params.put("stepname", stepName);
		params.put("sj", sjh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/main/gotoStep", params);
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
	 * Follows the same pattern as loadStep, but sends only the phone.
	 */
	public static JSONObject recgzdByMobile(String sjh){
		RequestParams params = new RequestParameter();
		params.put("sj", sjh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/main/recgzdByMobile", params);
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
	 * 保存当前步骤
	 * @param stepName 步骤名称
	 * @return 是否保存成功
	 * @throws Exception
	 */
	public static boolean saveCurrentStep(String stepName, String sjh)
			throws Exception {
		RequestParams params = new RequestParameter();
		params.put("stepname", stepName);
		params.put("sj", sjh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/main/saveCurrentStep", params);
		JSONObject jo=null;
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
		// A reply whose success is false or missing ends here, and so does an unreadable body,
		// because the fallback object has success false. The note becomes the exception message,
		// so this method never returns false.
		if(!jo.optBoolean("success")){
			throw new Exception(jo.optString("note"));
		}
		return true;
	}
	
	/**
	 * Reads a step's stored data from getStepInfo; saveStepData writes to saveStepInfo using the
	 * same stepname and sj keys.
	 */
	public static JSONObject loadStepData(String stepName, String sjh) {
		RequestParams params = new RequestParameter();
		params.put("stepname", stepName);
		params.put("sj", sjh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/main/getStepInfo", params);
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
	 * 查询开户信息
	 * @param sjh
	 */
	public static JSONObject queryKhxx(String sjh) {
		RequestParams params = new RequestParameter();
		params.put("sj", sjh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/query/queryKhxx", params);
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
	 * formJson is sent as its JSON text under formjson, so a null formJson throws before any
	 * request is made.
	 */
	public static JSONObject saveStepData(String stepName,JSONObject formJson, String sj) {
		RequestParams params = new RequestParameter();
		params.put("stepname", stepName);
		params.put("formjson", formJson.toString());
		params.put("sj", sj);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/main/saveStepInfo", params);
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
	 * Appends one entry per record to the caller's list, with the code from IBM and the label from
	 * NOTE, and returns that same list. fldm is concatenated into the query string as given. If
	 * records is absent, optJSONArray gives null and the loop throws; errors from the request or
	 * the body also propagate.
	 */
	public static List<DictData> getDict(String fldm, List<DictData> list) throws Exception{
		String path = "/wskh/mobile/query/getDict?fldm="+fldm;
		JsonHttpResponse response = EasyHttpEngine.get(path, null, true);
		JSONArray records = response.getJsonObject().optJSONArray("records");
		for(int i=0;i<records.length();i++){
			JSONObject jo = records.getJSONObject(i);
			SimpleDictData sdd = new SimpleDictData(jo.optString("IBM"), jo.optString("NOTE"),"");
			list.add(sdd);
		}
		return list;
	}
	
	/**
	 * 获取营业部列表
	 * @param list
	 * @throws Exception
	 */
	public static List<DictData> getYybList(List<DictData> list) throws Exception{
		String path = "/wskh/mobile/query/queryYyblb";
		JsonHttpResponse response = EasyHttpEngine.get(path, null, true);
		JSONArray records = response.getJsonObject().optJSONArray("records");
		for(int i=0;i<records.length();i++){
			JSONObject jo = records.getJSONObject(i);
			SimpleDictData sdd = new SimpleDictData(jo.optString("ID"), jo.optString("NAME"),"");
			list.add(sdd);
		}
		return list;
	}
	
	/**
	 * 获取营业部列表
	 * @param list
	 * @param yybObjs 营业部数组对象(与营业部列表查询返回的records一致)
	 * @throws Exception
	 */
	public static List<DictData> getYybList(List<DictData> list, JSONArray yybObjs) throws Exception{
		for(int i=0;i<yybObjs.length();i++){
			JSONObject jo = yybObjs.getJSONObject(i);
			SimpleDictData sdd = new SimpleDictData(jo.optString("ID"), jo.optString("NAME"),"");
			list.add(sdd);
		}
		return list;
	}
	
	
	/**
	 * Sends the terminal code and phone to lastCommit. Unlike saveCurrentStep, a failed result is
	 * returned, not thrown.
	 */
	public static JSONObject commitStep(String khzd, String sjh) {
		RequestParams params = new RequestParameter();
		params.put("khzd", khzd);
		params.put("sj", sjh);
		JsonHttpResponse response = EasyHttpEngine.request("/wskh/mobile/main/lastCommit", params);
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
