/*
 * Config.actionId is read once, in the constructor, so a value set later does not reach parameters
 * already built; a null or empty value adds nothing.
 */
package cn.com.selmelin.android.wskh.util;

import android.text.TextUtils;

import cn.com.selmelin.android.tools.net.RequestParams;
import cn.com.selmelin.android.wskh.common.Config;

/**
 * The app's request parameters: once a login step has set Config.actionId, every request of the
 * session carries it as "actionid".
 */
public class RequestParameter extends RequestParams {

	public RequestParameter() {
		super();
		if (!TextUtils.isEmpty(Config.actionId)) {
			put("actionid", Config.actionId);
		}
	}
}
