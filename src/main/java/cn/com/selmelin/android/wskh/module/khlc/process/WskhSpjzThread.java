/*
 * Fetches, on the worker thread, the video-witness uuid for the customer's phone number and passes
 * it back to the screen. Success reaches VideoAction on the UI thread; failure becomes message 5
 * with the server's note.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.wskh.R;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhSpjzData;
import cn.com.selmelin.android.wskh.module.khlc.om.KhlcData;

import org.json.JSONObject;

public class WskhSpjzThread extends InterruptThread {

	public WskhSpjzThread(Context context) {
		super(context);
	}

	/**
	 * 初始化加载视频数据: gets the customer's uuid and hands it to va on the UI thread; a failure
	 * shows its note.
	 */
	public void startVideo(KhlcData data, final VideoAction va) {
		updateProgress(context.getString(R.string.txt_spzb));
		// A blocking call keyed by data.sjh, which is why it runs on this worker.
		final JSONObject result = WskhSpjzData.getVideoURL(data.sjh);
		if (result.optBoolean("success")) {
			// Posted to the UI thread so the callback may touch views.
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

	/**
	 * Implemented by the screen to start the video once the uuid is known.
	 */
	public interface VideoAction {
		void afterVideoPrepared(String uuid);
	}
}
