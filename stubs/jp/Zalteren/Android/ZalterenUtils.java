/*
 * Stand-in for the ad network's helpers (the ad network is not rebuilt here).
 */
package jp.Zalteren.Android;

import android.content.Context;

public class ZalterenUtils {

	public static float displayDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static boolean hasHighResolutionDisplay(Context context) {
		return displayDensity(context) >= 1.5f;
	}
}
