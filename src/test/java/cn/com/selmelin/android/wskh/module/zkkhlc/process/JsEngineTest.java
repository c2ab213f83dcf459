/*
 * Checks the HTML string that JsEngine hands to the page's showInfo. That string holds one block
 * closed by </ul> per record, giving its date, time, review result and opened accounts. The tests
 * also cover a fallback row for an empty list, an empty string for a failed query, and HTML
 * escaping of server text. render feeds a response to a fresh JsEngine on a bare activity, reads
 * the javascript: url it loads and undoes the JS string escaping; records and item build the
 * inputs and the expected fragments.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import cn.com.selmelin.android.wskh.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules of gdzkQuery.html's records as JsEngine renders them for the page's showInfo. */
public class JsEngineTest extends AppTestBase {

    /** The HTML the page's showInfo receives: the JS string literal of the loaded url, unescaped. */
    private static String render(JSONObject records) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView web = new WebView(activity);
        new JsEngine(new GdzkProgressThread(activity), web, records).showCustorm();
        // Runs anything JsEngine posted to the main thread, so the url has been loaded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:showInfo('") && url.endsWith("')"));
        // Drops the 21-character prefix javascript:showInfo(' and the closing quote and
        // parenthesis, leaving the bare literal.
        String literal = url.substring("javascript:showInfo('".length(), url.length() - 2);
        // A raw line break would end the JS string literal, so any CR or LF must arrive escaped.
        assertFalse(literal.contains("\n") || literal.contains("\r"));
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // A bare quote would close the literal early; a quote may only appear after a
            // backslash, and the branch below consumes it there.
            assertTrue(c != '\'');
            if (c == '\\') {
                // Undoes one escape: n and r become line breaks, and any other escaped char stands
                // for itself, so a double backslash yields one backslash.
                c = literal.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            html.append(c);
        }
        return html.toString();
    }

    private static JSONObject records(JSONObject... recs) throws Exception {
        // The response shape showCustorm reads: success true and the record array under khbdInfo;
        // with no records, the array is empty.
        return new JSONObject().put("success", true).put("khbdInfo", new JSONArray(java.util.Arrays.asList(recs)));
    }

    private static String item(String label, String value) {
        // The two spaces before style are matched exactly, as the engine writes them.
        return label + "<span  style=\"margin-left:20pt\">" + value + "</span>";
    }

    @Test
    public void eachRecordShowsItsDateResultAndTheAccountsItsFlagsOpened() throws Exception {
        String[] html = render(records(
                new JSONObject("{SQRQ:'20240610',SQSJ:'14:02:11',SHJG:'1',GDKH_SH:'9',GDKH_SZ:'0',GDKH_HJ:'2',"
                        + "GDKH_SJ:'1',HAZH:'A1',SAZH:'S1',HJZH:'H1',SJZH:'J1'}"),
                new JSONObject("{SQRQ:'2024-6',SHJG:'0',GDKH_SH:'1',HAZH:'A2'}"),
                new JSONObject("{SQRQ:'20231231',GDKH_SZ:'9',SAZH:'S3'}"),
                new JSONObject("{SHJG:'1',GDKH_SH:null,GDKH_SZ:'',GDKH_HJ:'2',HJZH:'H4'}"))).split("</ul>");
        // Four records give four pieces after the split, so each record closes its own list and
        // nothing follows the last.
        assertEquals(4, html.length);
        // Worked example: SQRQ 20240610 becomes 2024-06-10, and SHJG 1 reads 审核通过; with flags SH
        // 9, SZ 0, HJ 2 and SJ 1, only A1 and H1 are listed, joined by <br/>.
        assertTrue(html[0].contains(item("申请日期", "2024-06-10")));
        assertTrue(html[0].contains(item("申请时间", "14:02:11")));
        assertTrue(html[0].contains(item("审核结果", "审核通过")));
        assertTrue(html[0].contains(item("开通股东号", "A1<br/>H1")));
        // A date that is not eight digits, 2024-6 here, is shown empty rather than reformatted.
        assertTrue(html[1].contains(item("申请日期", "")));
        assertTrue(html[1].contains(item("审核结果", "审核不通过")));
        // SHJG 0 reads 审核不通过, and this record's SH flag 1 with HAZH A2 lists no account, only the
        // dash row.
        assertTrue(html[1].contains(item("开通股东号", "-----------")));
        // With no SHJG at all, the result reads 待审核.
        assertTrue(html[2].contains(item("申请日期", "2023-12-31")));
        assertTrue(html[2].contains(item("审核结果", "待审核")));
        assertTrue(html[2].contains(item("开通股东号", "-----------")));
        assertTrue(html[3].contains(item("开通股东号", "H4"))); // a null or empty flag opens nothing
    }

    @Test
    public void noRecordsAFailedQueryAndTextThatMustBeEscaped() throws Exception {
        assertTrue(render(records()).contains("<span>无流水记录</span>"));
        // A failed query still calls showInfo, but with an empty string.
        assertEquals("", render(new JSONObject().put("success", false)));
        String html = render(records(new JSONObject().put("SQRQ", "20240101").put("SQSJ", "<b>'9'</b>\\\r\n")
                .put("SHJG", "1").put("GDKH_SH", "1").put("HAZH", "A&'\"")));
        // Server text is HTML-escaped first (< and > as entities, ' as &#39;), then JS-escaped;
        // the backslash, CR and LF come back as themselves once render undoes the JS escapes.
        assertTrue(html.contains(item("申请时间", "&lt;b&gt;&#39;9&#39;&lt;/b&gt;\\\r\n")));
        assertTrue(html.contains(item("开通股东号", "A&amp;&#39;&quot;")));
    }
}
