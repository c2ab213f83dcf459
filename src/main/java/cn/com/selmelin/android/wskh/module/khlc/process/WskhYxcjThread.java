/*
 * Uploads one captured image on the worker thread and records the server's path on the image
 * view's JSON tag. It then hands the image type to the OCR check. If anything fails, the user sees
 * the message and the edit listener receives null on the UI thread.
 */
package cn.com.selmelin.android.wskh.module.khlc.process;

import android.content.Context;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.view.AsyImageView;
import cn.com.selmelin.android.wskh.module.khlc.data.WskhYxcjData;

import java.io.File;

import org.json.JSONObject;

public class WskhYxcjThread extends InterruptThread {

	public WskhYxcjThread(Context context) {
		super(context);
	}

	/**
	 * 上传影像文件: the server's file path goes into the JSONObject tag of iv as FILEPATH, then the
	 * OCR check of that type runs. A failure shows its message and calls listener with null on the
	 * UI thread.
	 */
	public void upload(final AsyImageView iv, File file, String sj, Integer yxlx, String yxlxmc, String htxy,
			final OnEditViewListener<JSONObject> listener, final ValidataOcrListener ocrListener) {
		try {
			updateProgress("请稍后,图片上传中...");
			// yxlx is sent as its decimal string; a null yxlx gives "null".
			String filepath = WskhYxcjData.upload(file, sj, String.valueOf(yxlx), yxlxmc, htxy);
			LogUtils.d("上传文件的filepath:" + filepath);
			((JSONObject) iv.getTag()).put("FILEPATH", filepath);
			// Runs on this worker thread, not posted, and only after FILEPATH has been stored.
			ocrListener.validataOcr(yxlx);
		} catch (Exception e) {
			// If iv's tag is not a JSONObject, the cast throws and the upload also ends here.
			MsgBuilder.sendMsg(uiHandler, 5, e.getMessage());
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// A null result tells the listener the upload failed.
					listener.editView(WskhYxcjThread.this, null);
				}
			});
		}
	}

	public interface ValidataOcrListener {
		void validataOcr(int yxlx);
	}
}
