/*
 * Uploads a media file with its labels to media/upload, checks OCR data for a khh, and exposes a
 * download address built from the server base. upload reports failure by throwing, while
 * checkOcrData folds any read error into an object with success false and note.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.data;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.SyncHttpClient;

import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.util.EasyHttpEngine;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.util.RequestParameter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GdzkYxcjData {

    /**
     * Computed once, when the class initializes, so it keeps the server base that getServer
     * returned at that moment.
     */
    public static final String mediaDownloadUrl = EasyHttpEngine.getServer() + "/wskh/mobile/main/download";

    public static String upload(File mediaFile, String khh, String yxlx, String yxlxmc, String htxy) throws Exception {
        // Uses its own SyncHttpClient rather than EasyHttpEngine.request, and adds the client-type
        // header taken from the app's string resource.
        SyncHttpClient client = new SyncHttpClient();
        client.addHeader("client-type", InjectApplication.getApplication().getString(R.string.client_type));
        JsonHttpResponse httpResponse = new JsonHttpResponse();
        RequestParams p = new RequestParameter();
        p.put("file", mediaFile);
        p.put("index", "0");
        p.put("khh", khh);
        p.put("yxlx", yxlx);
        p.put("yxlxmc", yxlxmc);
        // The htxy argument travels under the key xyid, and index is always "0".
        p.put("xyid", htxy);
        LogUtils.d("影像上传参数:" + p);
        client.post(EasyHttpEngine.getServer() + "/eckh/mobile/media/upload", p, httpResponse);
        JSONObject response = httpResponse.getJsonObject();
        // A missing success key reads as false, so any reply without success true throws, with
        // note as the message (empty if absent). On success, a missing filepath returns an empty
        // string.
        if (!response.optBoolean("success"))
            throw new Exception(response.optString("note"));
        return response.optString("filepath");
    }


    public static JSONObject checkOcrData(String khh, int yxlx) {
        RequestParams p = new RequestParameter();
        p.put("khh", khh);
        // The int is sent as text, for example 3 becomes "3".
        p.put("yxlx", yxlx + "");
        JsonHttpResponse response = EasyHttpEngine.request("/eckh/mobile/main/checkOcrInfo", p);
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
