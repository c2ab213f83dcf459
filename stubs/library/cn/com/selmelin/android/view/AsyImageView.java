// Stand-in for the maker's library view cn.com.selmelin.android.view.AsyImageView:
// an ImageView showing a picture from a local file or, loaded off the UI thread, from a URL.
package cn.com.selmelin.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * getPictureFile() is the file of the picture shown, null while the "unloaded" image shows. A
 * remote picture is downloaded into the app's cache folder, which then is its picture file.
 */
public class AsyImageView extends ImageView {

	private static final int MAX_SIDE = 1024;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private int unLoadImage;
	private File pictureFile;
	/** Counts loads, so a slow download does not replace a later picture. */
	private int loadSerial;

	public AsyImageView(Context context) {
		super(context);
	}

	public AsyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The image resource shown while no picture is loaded (0: none). */
	public void setUnLoadImage(int resId) {
		this.unLoadImage = resId;
	}

	public File getPictureFile() {
		return pictureFile;
	}

	public void loadLocalImage(String path) {
		loadLocalImage(path == null ? null : new File(path));
	}

	/** Shows the file's picture; a missing or unreadable file shows the unloaded image. */
	public void loadLocalImage(File file) {
		loadSerial++;
		Bitmap bitmap = file == null ? null : decode(file);
		if (bitmap == null) {
			clearImage();
			return;
		}
		pictureFile = file;
		setImageBitmap(bitmap);
	}

	/** Downloads and shows the picture at url off the UI thread; a failure shows the unloaded image. */
	public void loadRemoteImage(final String url) {
		final int serial = ++loadSerial;
		final File target = new File(new File(getContext().getCacheDir(), "asyimage"),
				Integer.toHexString(url.hashCode()) + "_" + System.nanoTime() + ".jpg");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					download(url, target);
					bitmap = decode(target);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final Bitmap loaded = bitmap;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (serial != loadSerial) {
							return;
						}
						if (loaded == null) {
							clearImage();
						} else {
							pictureFile = target;
							setImageBitmap(loaded);
						}
					}
				});
			}
		}, "AsyImageView-load").start();
	}

	/** Drops the picture and shows the unloaded image. */
	public void clearImage() {
		pictureFile = null;
		if (unLoadImage != 0) {
			setImageResource(unLoadImage);
		} else {
			setImageDrawable(null);
		}
	}

	private static void download(String url, File target) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			target.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			try {
				Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** The file's picture scaled down to at most MAX_SIDE a side, or null. */
	private static Bitmap decode(File file) {
		if (!file.isFile()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}
}
