/*
 * Stand-in for the ad network's manager (the ad network is not rebuilt here): it hands out the
 * image loader and passes a tap URL on as it is, with no redirect server to ask.
 */
package jp.Zalteren.Android;

import android.net.Uri;

public class AdManager {

	private static final AdManager INSTANCE = new AdManager();

	private final AsyncImageLoader imageLoader = new AsyncImageLoader();

	public interface AdManagerRedirectUrlProcessedCallback {
		void redirectProcessed(Uri processedUri);
	}

	public static AdManager getInstance() {
		return INSTANCE;
	}

	public AsyncImageLoader asyncImageLoader() {
		return imageLoader;
	}

	public void handleClickRequest(String url, AdManagerRedirectUrlProcessedCallback callback) {
		callback.redirectProcessed(Uri.parse(url));
	}
}
