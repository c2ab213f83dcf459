/*
 * Asks the cowork/getUUID path for data tied to a khh and returns the reply as JSON. No URL is
 * built here, whatever the method name says. Any error from reading the reply becomes an object
 * with success false and the message under note.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class GdzkSpjzData {

    public static JSONObject getVideoURL(String khh) {
        RequestParams p = new RequestParameter();
        p.put("khh", khh);

        JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/cowork/getUUID", p);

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
