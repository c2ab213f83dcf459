// Stands in for the maker's library class EasyHttpEngine.
package cn.com.selmelin.android.util;

import android.content.Context;

import cn.com.selmelin.android.app.InjectApplication;
import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.tools.net.SyncHttpClient;
import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's HTTP entry: the server address (initConfig), common headers, and blocking requests
 * to paths of that server.
 */
public class EasyHttpEngine {
    private static volatile String server = "";
    private static final Map<String, String> headers = new LinkedHashMap<String, String>();

    /** base like "http://127.0.0.1"; port "" keeps the scheme's default port. */
    public static void initConfig(String base, String port) {
        server = (port == null || port.length() == 0) ? base : base + ":" + port;
    }

    /** base[:port] as given to initConfig. */
    public static String getServer() {
        return server;
    }

    public static void addHeader(String name, String value) {
        synchronized (headers) {
            headers.put(name, value);
        }
    }

    /** POSTs params to getServer()+path. */
    public static JsonHttpResponse request(String path, RequestParams params) {
        JsonHttpResponse response = new JsonHttpResponse();
        client().post(server + path, params, response);
        return response;
    }

    /** GETs with params as query; relative = path is relative to getServer() (else a full url). */
    public static JsonHttpResponse get(String path, RequestParams params, boolean relative) {
        JsonHttpResponse response = new JsonHttpResponse();
        client().get(relative ? server + path : path, params, response);
        return response;
    }

    /** POSTs params and the file (field "file") as multipart to url (a full url or a server path). */
    public static JsonHttpResponse uploadFile(String url, RequestParams params, File file)
            throws FileNotFoundException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        if (params == null) {
            params = new RequestParams();
        }
        params.put("file", file);
        JsonHttpResponse response = new JsonHttpResponse();
        client().post(url.startsWith("http://") || url.startsWith("https://") ? url : server + url,
                params, response);
        return response;
    }

    private static SyncHttpClient client() {
        SyncHttpClient client = new SyncHttpClient();
        synchronized (headers) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                client.addHeader(h.getKey(), h.getValue());
            }
        }
        client.addHeader("client-type", clientType());
        return client;
    }

    /** The app's string resource client_type, or "android". */
    private static String clientType() {
        Context app = InjectApplication.getApplication();
        if (app != null) {
            int id = app.getResources().getIdentifier("client_type", "string", app.getPackageName());
            if (id != 0) {
                return app.getString(id);
            }
        }
        return "android";
    }
}
