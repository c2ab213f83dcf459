/*
 * Uploads one image file for a client on the calling thread, stores the returned key in the image
 * view's tag, and then asks an OCR listener to validate that image type.
 */
package cn.com.selmelin.android.wskh.module.zkkhlc.process;

import android.content.Context;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.InterruptThread;
import cn.com.selmelin.android.tools.thread.OnEditViewListener;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.view.AsyImageView;
import cn.com.selmelin.android.wskh.module.zkkhlc.data.GdzkYxcjData;

import java.io.File;

import org.json.JSONObject;

public class GdzkYxcjThread extends InterruptThread {
	
	public GdzkYxcjThread(Context context) {
		super(context);
	}

	/**
	 * 上传影像文件
	 * 
	 * @param iv
	 *            上传后在其tag中记录文件路径
	 * @param file
	 *            待上传的文件
	 * @param yxlx
	 *            影像类型
	 */
	public void upload(final AsyImageView iv, File file, String khh,
			Integer yxlx, String yxlxmc,String htxy,
			final OnEditViewListener<JSONObject> listener, final ValidataOcrListener ocrListener) {
		// Precondition: iv's tag is already a JSONObject. The returned file key is stored in
		// it under FILEPATH.
		try {
			updateProgress("请稍后,图片上传中...");
			String filekey = GdzkYxcjData.upload(file, khh, String.valueOf(yxlx),yxlxmc,htxy);
			LogUtils.d("上传文件的filepath:" + filekey);
			((JSONObject)iv.getTag()).put("FILEPATH", filekey);
			// Called directly on this thread, not posted, and only after the key is stored; an
			// exception it throws also lands in the catch below.
			ocrListener.validataOcr(yxlx);
			
		} catch (Exception e) {
			// On any failure the exception text is sent with code 5, and the edit listener gets
			// null on uiHandler's thread; the shown code calls that listener only here.
			MsgBuilder.sendMsg(uiHandler, 5, e.getMessage());
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					listener.editView(GdzkYxcjThread.this, null);
				}
			});
		}

	}
	
	public interface  ValidataOcrListener{
		void validataOcr(int yxlx);
	}
	
}
