/*
 * A static helper with no shared state: each stage returns as soon as it has a usable path. A call
 * that reaches the copy stage leaves a new pick_ file in the cache folder, which this class never
 * deletes.
 */
package cn.com.selmelin.android.wskh.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import cn.com.selmelin.android.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UriUtil {

	/**
	 * The file path of a picked image: the path of a file uri; for a content uri the provider's
	 * _data path, or else a copy of its content in the cache folder. Null for a null uri or when
	 * nothing can be read.
	 */
	public static String getImageAbsolutePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A uri without a scheme is taken as a bare path.
		if (scheme == null || "file".equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		if (!"content".equalsIgnoreCase(scheme)) {
			return null;
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			// Only the first row is read. A missing column (index -1) leaves path null, so the
			// content is copied instead.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					path = cursor.getString(index);
				}
			}
		} catch (Exception e) {
			LogUtils.d("图片路径查询失败", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// The provider's path is used only if it names an existing regular file; otherwise the
		// copy below runs.
		if (path != null && new File(path).isFile()) {
			return path;
		}
		// No readable path from the provider: the content is copied into the cache folder.
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			// The millisecond time keeps names apart between picks. The .jpg suffix is fixed
			// whatever the content's real type.
			File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			LogUtils.d("图片读取失败", e);
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				LogUtils.d("图片读取失败", e);
			}
		}
	}
}
