/*
 * Fetches records from the queryGDKHLS path for the khh held in Config.gdzkKhh. It returns the
 * parsed JSON or, if reading the reply fails, an object with success false and the error message
 * under note.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.common.Config;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class GdzkProgressData {
    public static JSONObject getOpenRecords() {

        RequestParams p = new RequestParameter();
        // The khh comes from the shared static rather than a parameter, so the result depends on
        // whatever Config.gdzkKhh holds at call time.
        p.put("khh", Config.gdzkKhh);

        JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/main/queryGDKHLS", p);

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
