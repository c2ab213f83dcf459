/*
 * Declares one abstract hook that receives a login's JSON result and login type.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc;

import org.json.JSONObject;

/**
 * 登录成功后回调
 * 
 */
public abstract class CallBack {

	public abstract void loginCallBack(JSONObject json, String loginType);
}
