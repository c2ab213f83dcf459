// Stand-in for the maker's library class cn.com.selmelin.android.widget.camera.ImageAgent:
// picks an image through the device's gallery (ACTION_GET_CONTENT image/*) and copies it into a file.
package cn.com.selmelin.android.widget.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * startImage opens the gallery (the result goes to the fragment when one is given, else to the
 * activity); the owner passes its onActivityResult on, and the picked image (a content: or file:
 * uri) is copied into the file, which is handed to OnImageCapture.loadPicture. recovery re-arms an
 * agent rebuilt after the owner was recreated while the gallery was open. Cropping is not offered:
 * the image is taken whole (the app always passes crop false).
 */
public class ImageAgent {

	public static final int REQUEST_PICK = 0x3c02;

	public interface OnImageCapture {
		void loadPicture(File file);
	}

	private Activity activity;
	private File file;
	private OnImageCapture listener;

	public void startImage(Activity activity, Fragment fragment, boolean crop, File file, OnImageCapture listener) {
		recovery(activity, fragment, crop, file, listener);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (fragment != null) {
			fragment.startActivityForResult(intent, REQUEST_PICK);
		} else {
			activity.startActivityForResult(intent, REQUEST_PICK);
		}
	}

	public void recovery(Activity activity, Fragment fragment, boolean crop, File file, OnImageCapture listener) {
		this.activity = activity;
		this.file = file;
		this.listener = listener;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) throws IOException {
		if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || listener == null) {
			return;
		}
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			throw new FileNotFoundException("no image was picked");
		}
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
				: activity.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException("cannot open " + uri);
		}
		try {
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		listener.loadPicture(file);
	}
}
