/*
 * Checks the about page text and how UserInfoGarment wraps an activity's content view. Building a
 * garment moves the existing page under it as its first child and adds a hidden, full-width drawer
 * as its second. Back on the about page then finishes it, leaving no current activity.
 */
package cn.com.selmelin.android.wskh.module.xwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import cn.com.selmelin.android.wskh.AppTestBase;
import cn.com.selmelin.android.wskh.module.xwd.ui.UserInfoGarment;
import cn.com.selmelin.android.wskh.module.xwd.ui.XwdGyActivity;

import org.junit.Test;

import stub.host.Device;

/** Job 11: the about page and the user-info drawer. */
public class AboutTest extends AppTestBase {

    @Test
    public void aboutShowsItsPageAndTheDrawerAttachesBesideIt() {
        Device device = Device.launch(XwdGyActivity.class);
        assertTrue(device.screen().contains("网上开户客户端：证券账户网上开户"));

        // The page's root is captured before the garment is built, so it can be found again under
        // the garment afterwards.
        ViewGroup content = (ViewGroup) device.current().findViewById(android.R.id.content);
        View page = content.getChildAt(0);
        // Constructing the garment is what rewires android.R.id.content, which afterwards holds
        // only the garment.
        UserInfoGarment garment = new UserInfoGarment(device.current());
        assertEquals(1, content.getChildCount());
        assertEquals(garment, content.getChildAt(0));
        assertEquals(page, garment.getChildAt(0));
        View drawer = garment.getChildAt(1);
        assertEquals(View.GONE, drawer.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, drawer.getLayoutParams().width);
        // The drawer is shown by hand, because a new garment starts with it GONE.
        drawer.setVisibility(View.VISIBLE);
        assertTrue(device.screen().contains("\"我的信息\""));

        device.tap("\"返回\"");
        assertEquals(null, device.current());
    }
}
