/*
 * Drives the whole flow on a simulated device. It logs in on GdzkActivity as account 100002 and
 * lands on GdzkProgressActivity, where it checks the account, name and review-state fields and the
 * per-market flags, with 新开 coloured red and 不开 left plain. It then opens the query dialog, calls
 * its bridge by hand and checks the records sent to showInfo, newest first. Finally it closes the
 * dialog and goes back to the login screen.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.selmelin.android.wskh.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.host.Device;

/** Job 10: an application in progress opens GdzkProgressActivity, whose query lists the records. */
public class GdzkProgressActivityTest extends AppTestBase {

    /**
     * Returns the text as displayed, spans included, so callers can check its colour; find throws
     * when no visible view has the id.
     */
    private static CharSequence text(Device device, String id) {
        return ((TextView) device.find(id)).getText();
    }

    @Test
    public void pendingApplicationShowsItsProgressAndTheQueryListsTheRecords() throws Exception {
        Device device = Device.launch(new Intent(RuntimeEnvironment.getApplication(), GdzkActivity.class));
        device.type("gdzkusername_edit", "100002");
        device.type("gdzkpassword_edit", "258369");
        device.tap("btn_gdzklogin");
        assertTrue(device.current() instanceof GdzkProgressActivity);
        assertEquals("100002", text(device, "et_gdzkkhh").toString());
        assertEquals("李四", text(device, "et_gdzkkhxm").toString());
        assertEquals("未审核", text(device, "et_gdzkkhzt").toString());
        assertEquals("上海基金", text(device, "et_gdzkshjjname").toString());
        CharSequence shjj = text(device, "et_gdzkshjj");
        assertEquals("新开", shjj.toString());
        ForegroundColorSpan[] red = ((Spanned) shjj).getSpans(0, shjj.length(), ForegroundColorSpan.class);
        // Only the RGB bits are compared, so any alpha the span's colour carries does not matter.
        assertEquals(0xFF0000, red[0].getForegroundColor() & 0xFFFFFF);
        CharSequence shag = text(device, "et_gdzkshag");
        assertEquals("不开", shag.toString());
        // Plain text may come back as a String rather than a Spanned; either way, no colour span
        // may cover 不开.
        assertTrue(!(shag instanceof Spanned) || ((Spanned) shag).getSpans(0, 2, ForegroundColorSpan.class).length == 0);

        device.tap("btnQuery");
        // The query opens in a dialog, so its web view is looked for in the dialog's window, not
        // in the activity's.
        WebView web = Device.findWebView(device.dialog().getWindow().getDecorView());
        assertEquals("file:///android_asset/gdzkQuery.html", web.getUrl());
        device.bridge("showCustorm"); // the page's onload calls it (Robolectric runs no script)
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:showInfo('"));
        int pending = url.indexOf("2024-06-10");
        int approved = url.indexOf("2024-01-05");
        assertTrue(pending > 0 && approved > pending); // newest first
        // The result text must appear before the next record's date, which ties 待审核 to the
        // 2024-06-10 record.
        assertTrue(url.indexOf("待审核", pending) < approved);
        assertTrue(url.indexOf("A100000002<br/>0100000002", approved) > 0);

        device.dialog(1); // 关闭
        // Because the argument is quoted, it matches the visible text 返回 rather than a view id.
        device.tap("\"返回\"");
        assertTrue(device.current() instanceof GdzkActivity);
    }
}
