/*
 * Stand-in for the ad network's bundled images (the ad network is not rebuilt here): the close
 * box is a plain grey circle.
 */
package jp.Zalteren.Android;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class ZalterenImages {

	public static Rect closeBoxRect() {
		return new Rect(0, 0, 30, 30);
	}

	public static Drawable closeBoxDrawable() {
		return closeBox(30);
	}

	public static Drawable closeBoxHighResDrawable() {
		return closeBox(60);
	}

	private static Drawable closeBox(int size) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(GradientDrawable.OVAL);
		drawable.setColor(0xff505050);
		drawable.setStroke(size / 10, 0xffffffff);
		drawable.setSize(size, size);
		return drawable;
	}
}
