/*
 * Stand-in for the ad network's image view (the ad network is not rebuilt here).
 */
package jp.Zalteren.Android;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ExpandedAdImageView extends ImageView {

	public ExpandedAdImageView(Context context) {
		super(context);
	}

	public Drawable getImageDrawable() {
		return getDrawable();
	}

	/**
	 * Where the drawable is drawn inside this view, or null when there is none.
	 */
	public Rect imageBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return null;
		}
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		getImageMatrix().mapRect(bounds);
		bounds.offset(getPaddingLeft(), getPaddingTop());
		Rect rect = new Rect();
		bounds.round(rect);
		return rect;
	}
}
