// Stands in for the maker's library class RequestParams.
package cn.com.selmelin.android.tools.net;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request parameters: text fields and files (a null value is left out). */
public class RequestParams {
    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Map<String, File> files = new LinkedHashMap<String, File>();

    public RequestParams() {
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            fields.put(key, value);
        }
    }

    public void put(String key, File file) {
        if (key != null && file != null) {
            files.put(key, file);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        for (Map.Entry<String, File> e : files.entrySet()) {
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append("=FILE(").append(e.getValue().getPath()).append(')');
        }
        return sb.toString();
    }
}
