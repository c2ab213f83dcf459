/*
 * Screen that only sets R.layout.xwd_gy_layout as its content and adds no behaviour.
 */
package cn.com.selmelin.android.wskh.module.xwd.ui;

import android.os.Bundle;

import cn.com.selmelin.android.app.BaseV4Activity;
import cn.com.selmelin.android.wskh.R;

public class XwdGyActivity extends BaseV4Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xwd_gy_layout);

	}
	
}
