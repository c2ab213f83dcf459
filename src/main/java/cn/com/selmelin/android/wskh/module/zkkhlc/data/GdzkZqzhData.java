/*
 * Fetches content from queryHtxy for the given id and the khh in Config.gdzkKhh. Unlike most of
 * the sibling data classes it catches nothing, so a failed read reaches the caller as an
 * exception.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONObject;

public class GdzkZqzhData {

	public static JSONObject getXynr(String xyid) throws Exception {
		RequestParams p = new RequestParameter();
		p.put("id", xyid);
        p.put("khh", Config.gdzkKhh);
        JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/main/queryHtxy", p);
		return response.getJsonObject();
	}

}
