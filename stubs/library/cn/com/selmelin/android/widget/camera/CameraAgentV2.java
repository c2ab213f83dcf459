// Stand-in for the maker's library class cn.com.selmelin.android.widget.camera.CameraAgentV2:
// takes a photo through the device's camera app (MediaStore.ACTION_IMAGE_CAPTURE) into a file.
package cn.com.selmelin.android.widget.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * startCamera asks the camera app to write its photo into the file (the result goes to the
 * fragment when one is given, else to the activity), showing the tip as a notice; the owner passes
 * its onActivityResult on, and a taken photo's file is handed to OnCameraCapture.loadPicture.
 * recovery re-arms an agent rebuilt after the owner was recreated while the camera was open.
 * The camera app draws no framing guide, so setCameraConfig keeps nothing.
 */
public class CameraAgentV2 {

	public static final int REQUEST_CAPTURE = 0x3c01;

	public interface OnCameraCapture {
		void loadPicture(File file);
	}

	private File file;
	private OnCameraCapture listener;
	private String cameraTip;

	/**
	 * The wanted picture size (null: the camera's own) and the framing guide's share of the screen,
	 * which the camera app has no use for.
	 */
	public void setCameraConfig(Point pictureSize, float frameWidthPercent, float frameHeightPercent) {
	}

	public void setCameraTip(String tip) {
		this.cameraTip = tip;
	}

	public void startCamera(Activity activity, Fragment fragment, File file, OnCameraCapture listener) {
		recovery(activity, null, fragment, file, listener);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		if (cameraTip != null && cameraTip.length() > 0) {
			Toast.makeText(activity, cameraTip, Toast.LENGTH_LONG).show();
		}
		if (fragment != null) {
			fragment.startActivityForResult(intent, REQUEST_CAPTURE);
		} else {
			activity.startActivityForResult(intent, REQUEST_CAPTURE);
		}
	}

	public void recovery(Activity activity, Bundle savedInstanceState, Fragment fragment, File file,
			OnCameraCapture listener) {
		this.file = file;
		this.listener = listener;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) throws IOException {
		if (requestCode != REQUEST_CAPTURE || resultCode != Activity.RESULT_OK || listener == null) {
			return;
		}
		if (file == null || !file.isFile() || file.length() == 0) {
			throw new IOException("no photo was written to " + file);
		}
		listener.loadPicture(file);
	}
}
