/*
 * Drawer built from R.layout.xwd_info. The public constructor widens it to MATCH_PARENT and then
 * reconfigures the view hierarchy; the private one only forwards a layout id.
 */
package cn.com.selmelin.android.wskh.module.xwd.ui;

import android.app.Activity;
import android.view.ViewGroup;

import cn.com.selmelin.android.view.DrawerGarment;
import cn.com.selmelin.android.wskh.R;

public class UserInfoGarment extends DrawerGarment {

	public UserInfoGarment(Activity activity) {
		super(activity, R.layout.xwd_info);
		setDrawerMaxWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		reconfigureViewHierarchy();
	}
	
	private UserInfoGarment(Activity activity, int drawerLayout) {
		super(activity, drawerLayout);
	}
	
}
