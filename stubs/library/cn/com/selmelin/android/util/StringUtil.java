// Stands in for the maker's library class StringUtil.
package cn.com.selmelin.android.util;

/** String helpers. */
public class StringUtil {
    /** "ab" -> "97,98": the code points, comma-separated. */
    public static String stringToAscii(String value) {
        StringBuilder sb = new StringBuilder();
        if (value != null) {
            for (int i = 0; i < value.length(); i = value.offsetByCodePoints(i, 1)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(value.codePointAt(i));
            }
        }
        return sb.toString();
    }

    /** "97,98" -> "ab": the inverse of stringToAscii. */
    public static String asciiToString(String value) {
        StringBuilder sb = new StringBuilder();
        if (value != null && value.length() > 0) {
            for (String code : value.split(",")) {
                sb.appendCodePoint(Integer.parseInt(code.trim()));
            }
        }
        return sb.toString();
    }
}
