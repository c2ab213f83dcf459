/*
 * Posts a khh to two server paths through EasyHttpEngine and returns the parsed JSON reply. login
 * also sends a password, to loginByKhh. getStepInfoByKhh asks getAllStepInfo. Both methods share
 * the same fallback, so neither throws when the reply can't be read.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.data;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import org.json.JSONException;
import org.json.JSONObject;

public class GdzkKhhyzData {
    public static JSONObject login(String khh, String password) {

        RequestParams p = new RequestParameter();
        p.put("khh", khh);
        p.put("password", password);

        JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/login/loginByKhh", p);

        // If reading the reply as JSON throws, a local object with success false and the exception
        // message under note is returned instead. When that message is null, org.json's put with a
        // null value leaves note out entirely.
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

    public static JSONObject getStepInfoByKhh(String khh) {
        RequestParams p = new RequestParameter();
        p.put("khh", khh);
        JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/main/getAllStepInfo", p);

        // Same fallback as login: a failed read becomes an object with success false and note set
        // to the exception message.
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
