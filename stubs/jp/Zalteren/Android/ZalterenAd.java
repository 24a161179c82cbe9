/*
 * Stand-in for the ad network's ad record (the ad network is not rebuilt here). It keeps the
 * values it is built from: "tapUrl" (where a tap leads) and "imageUrl" (the expanded image).
 */
package jp.Zalteren.Android;

import android.view.View;

import java.io.Serializable;
import java.util.HashMap;

public class ZalterenAd implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How many times an expanded ad was opened. */
	public static int expandedAdOpenedCount = 0;

	private final HashMap<?, ?> values;

	public ZalterenAd(HashMap<?, ?> values) {
		this.values = values;
	}

	public String tapUrlString() {
		return (String) values.get("tapUrl");
	}

	public String expandedContentImageURLForView(View view) {
		return (String) values.get("imageUrl");
	}

	public void sendCountExpandedAdOpened() {
		expandedAdOpenedCount++;
	}
}
