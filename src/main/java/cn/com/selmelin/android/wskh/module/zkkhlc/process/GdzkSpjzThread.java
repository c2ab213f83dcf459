/*
 * Fetches a video identifier for one client number on the calling thread and hands it to a
 * VideoAction callback on uiHandler's thread when the response is successful.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.process;

import android.content.Context;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkSpjzData;

import org.json.JSONObject;

public class GdzkSpjzThread extends InterruptThread {
	public GdzkSpjzThread(Context context) {
		super(context);
	}

	/**
	 * 初始化加载视频数据
	 */
	public void startVideo(String khh, final VideoAction va) {
		updateProgress(context.getString(R.string.txt_spzb));
		final JSONObject result = GdzkSpjzData.getVideoURL(khh);
		// optBoolean defaults to false, so a missing flag takes the failure path, and the server's
		// note is sent with code 5 instead of calling the callback.
		if (result.optBoolean("success")) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					va.afterVideoPrepared(result.optString("uuid"));
				}
			});
		} else {
			MsgBuilder.sendMsg(uiHandler, 5, result.optString("note"));
		}
	}

	public interface VideoAction {
		void afterVideoPrepared(String uuid);
	}
}
