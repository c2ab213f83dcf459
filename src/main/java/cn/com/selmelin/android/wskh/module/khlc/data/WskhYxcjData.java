/*
 * Uploads one image file with its type, type name and contract fields and returns the server's
 * file path. mediaDownloadUrl gives the matching download address on the same server.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.SyncHttpClient;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import java.io.File;

import org.json.JSONObject;

public class WskhYxcjData {
	/**
	 * Computed once when the class loads, so later changes to what getServer returns are not
	 * reflected here.
	 */
	public static final String mediaDownloadUrl = EasyHttpEngine.getServer()+"/wskh/mobile/main/download";
	
	/**
	 * 上传影像信息
	 * @throws Exception
	 */
	public static String upload(File file, String sj, String yxlx, String yxlxmc, String htxy) throws Exception{
		String res = "";
		// Uses its own SyncHttpClient instead of EasyHttpEngine.request, adding a client-type
		// header from a string resource. The response is read right after post returns.
		SyncHttpClient client = new SyncHttpClient();
		client.addHeader("client-type", InjectApplication.getApplication().getString(R.string.client_type));
		JsonHttpResponse response = new JsonHttpResponse();
		RequestParams params = new RequestParameter();
		params.put("file", file);
		params.put("index", "0");
		params.put("sj", sj);
		params.put("yxlx", yxlx);
		params.put("yxlxmc", yxlxmc);
		params.put("htxy", htxy);
		LogUtils.d("影像上传参数:"+params);
		client.post(EasyHttpEngine.getServer()+"/wskh/mobile/main/upload", params, response);
		JSONObject result = response.getJsonObject();
		// A reply without success true throws with the server's note. Otherwise filepath is
		// returned, or an empty string if that key is absent.
		if(result.optBoolean("success")){
			res = result.optString("filepath");
		} else {
			throw new Exception(result.optString("note"));
		}
		return res;
	}
}
