// Stands in for the maker's library class JsonHttpResponse.
package cn.com.selmelin.android.tools.net.response;

import org.json.JSONException;
import org.json.JSONObject;

/** The outcome of one HTTP request, read as a JSON object. */
public class JsonHttpResponse {
    private int statusCode;
    private String body;
    private Throwable error;

    public JsonHttpResponse() {
    }

    public void onResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public void onFailure(Throwable error) {
        this.error = error;
    }

    /** The reply as JSON; throws with a message when the request failed or the reply is not JSON. */
    public JSONObject getJsonObject() throws Exception {
        if (error != null) {
            String m = error.getMessage();
            throw new Exception("网络请求失败:" + (m != null ? m : error.getClass().getSimpleName()), error);
        }
        if (body == null) {
            throw new Exception("网络请求失败:无响应");
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            if (statusCode < 200 || statusCode >= 300) {
                throw new Exception("服务器错误:HTTP " + statusCode);
            }
            throw new Exception("服务器返回的数据格式错误");
        }
    }
}
