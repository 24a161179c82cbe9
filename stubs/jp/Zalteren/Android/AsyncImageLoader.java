/*
 * Stand-in for the ad network's image loader (the ad network is not rebuilt here): it reads the
 * image at a URL on a worker thread and hands it to the callback on the main thread.
 */
package jp.Zalteren.Android;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public class AsyncImageLoader {

	public interface ImageLoadedCallback {
		void imageLoaded(Drawable drawable, String imageUrl);
	}

	/**
	 * Returns null at once; the image arrives through the callback.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageLoadedCallback callback) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = null;
				try {
					InputStream in = new URL(imageUrl).openStream();
					try {
						drawable = Drawable.createFromStream(in, imageUrl);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					// no image
				}
				final Drawable loaded = drawable;
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(loaded, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}
}
