/*
 * Shows one expanded ad full screen: a colored RelativeLayout holds a credits label, an image view
 * filling the layout, a centered spinner with a Cancel button under it, and a close box. onCreate
 * builds these views and reads the ad from the saved state or else the intent extras. It then
 * starts loading the ad's image, creates the close box and reports the opening. Once a drawable is
 * set, the spinner and Cancel are hidden and the close box moves to the image's top-left corner.
 * Tapping the image resolves the ad's tap URL through AdManager, opens it in a viewing activity
 * and finishes.
 */
package jp.Zalteren.Android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.HashMap;

public class ZalterenAdActivity extends Activity {

	/**
	 * Null when neither bundle held a usable ad; both the image click handler and the open count
	 * check for that.
	 */
	private ZalterenAd ad;
	private RelativeLayout contentView;
	private ProgressBar processingIndicator;
	private ExpandedAdImageView expandedAdImageView;
	private Button cancelButton;
	private ImageView closeBoxButton;
	
	/**
	 * Reads the ad stored under the "jp.Zalteren.Android.ZalterenAd" key, taking either an
	 * ZalterenAd or a HashMap to build one from; returns null when the bundle or the key is absent
	 * or the key holds another type.
	 */
	private ZalterenAd zalterenAdFromBundle(Bundle bundle) {
		ZalterenAd ad = null;
		if (bundle == null) {
			return null;
		}
		Serializable serializable = bundle.getSerializable("jp.Zalteren.Android.ZalterenAd");
		if (serializable != null) {
			if (serializable instanceof ZalterenAd) {
				ad = (ZalterenAd) serializable;
			} else if (serializable instanceof HashMap) {
				HashMap adObj = (HashMap) serializable;
				ad = new ZalterenAd(adObj);
			}
		}

		return ad;
	}

	/**
	 * Cancel, the close box and the tap redirect callback all end the activity through here.
	 */
	private void cleanUpAdActivity() {
		finish();
	}

	private Drawable closeBoxDrawable() {
		// Only the asset is picked by display resolution here; the on-screen size comes from
		// closeBoxRect and density in initCloseBoxButton.
		return ZalterenUtils.hasHighResolutionDisplay(this) ? ZalterenImages.closeBoxHighResDrawable() : ZalterenImages.closeBoxDrawable();
	}

	private void imageViewDrawableChanged() {
		// With no drawable the image bounds mean nothing, so the close box is left where it is.
		if (expandedAdImageView.getImageDrawable() != null) {
			// post this on the message queue so it runs after pending events
			Handler handler = new Handler();
			// A 1 ms delay on a Handler bound to the current thread's looper lets the pending
			// layout pass finish first, so imageBounds reflects the new size.
			handler.postDelayed(new Runnable() {
				public void run() {
					shiftCloseBoxPosition();
				}
			}, 1);
		}
	}

	/**
	 * Called from the image view's onSizeChanged, so each size change places the close box again.
	 */
	private void imageViewDrawableLayoutChanged() {
		imageViewDrawableChanged();
	}

	private void initCloseBoxButton() {
		// A second call only logs, so the layout never holds two close boxes.
		if (closeBoxButton != null) {
			Log.d("ZalterenAdActivity", "initCloseBoxButton called more than once");
		} else {
			Log.d("ZalterenAdActivity", "initCloseBoxButton");
			closeBoxButton = new ImageView(this);
			// Hidden until shiftCloseBoxPosition runs, which is the only place it is made visible.
			closeBoxButton.setVisibility(View.INVISIBLE);
			Rect rect = ZalterenImages.closeBoxRect();
			float scale = ZalterenUtils.displayDensity(this);
			// Pixel size is the rect's size times display density, truncated by the int cast: a
			// rect 30 wide at density 1.5 gives 45 px.
			int width = (int) (rect.width() * scale);
			int height = (int) (rect.height() * scale);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			// Anchored to the top-left so the margins set later in shiftCloseBoxPosition equal the
			// image's left and top offsets.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			closeBoxButton.setLayoutParams(layoutParams);
			Drawable drawable = closeBoxDrawable();
			if (drawable != null) {
				closeBoxButton.setImageDrawable(drawable);
			}
			closeBoxButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cleanUpAdActivity();
				}
			});
			// Added after the image view, so it is drawn above the image.
			contentView.addView(closeBoxButton, layoutParams);
		}
	}

	private void setExpandedAdImageViewDrawable(Drawable drawable) {
		// A null drawable, such as loadDrawable returning null, is ignored, leaving the spinner
		// and Cancel showing until the load callback supplies one.
		if (drawable != null) {
			expandedAdImageView.setImageDrawable(drawable);
			imageViewDrawableChanged();
			processingIndicator.setVisibility(View.INVISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
		}
	}

	// requires imageView to be laid out already so layout params are correctly set
	// otherwise imageBounds returns an uninitialized Rect
	private void shiftCloseBoxPosition() {
		// bail out where initCloseBoxButton has not yet been called
		if (closeBoxButton != null) {
			// Margins come straight from the bounds: an image drawn at left=0, top=120 puts the
			// box 120 px down, on the image's top-left corner.
			Rect imageBounds = expandedAdImageView.imageBounds();
			Log.d("ZalterenAdActivity", "imageBounds=" + imageBounds);
			// only move the close box if imageBounds is set and not empty
			if (imageBounds != null && imageBounds.width() > 0 && imageBounds.height() > 0) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) closeBoxButton.getLayoutParams();
				Log.d("ZalterenAdActivity", "setting margins to left=" + imageBounds.left + " top=" + imageBounds.top);
				layoutParams.setMargins(imageBounds.left, imageBounds.top, 0, 0);
				closeBoxButton.setLayoutParams(layoutParams);
				closeBoxButton.requestLayout();
			}
			// Shown even when the bounds are empty, in which case it stays at the layout's
			// top-left corner.
			closeBoxButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView = new RelativeLayout(this);
		contentView.setBackgroundColor(0xff3f5567);
		setContentView(contentView);

		float scale = ZalterenUtils.displayDensity(this);

		// credits label in the bottom right corner
		TextView creditsLabel = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		// The right and bottom margins of 4 and 1 are scaled by density into pixels.
		layoutParams.setMargins(0, 0, (int) (4 * scale), (int) (1 * scale));
		creditsLabel.setText("Ads by ZalteRen");
		creditsLabel.setTextSize(12.0f);
		creditsLabel.setShadowLayer(1.0f, 0, 1.0f, 0xff000000);
		contentView.addView(creditsLabel, layoutParams);

		// Anonymous subclass only to hook onSizeChanged, because the close box can be placed only
		// once the image view has its size.
		expandedAdImageView = new ExpandedAdImageView(this) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				Log.d("ZalterenAdActivity", "ExpandedAdImageView onSizeChanged(" + w + "," + h + ")");
				imageViewDrawableLayoutChanged();
			}
		};

		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		contentView.addView(expandedAdImageView, layoutParams);

		expandedAdImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// with no ad there is no tap URL; the spinner and Cancel stay as they are
				if (ad == null) {
					return;
				}
				// show the progress indicator and resolve the tap URL
				processingIndicator.setVisibility(View.VISIBLE);
				final ZalterenAdActivity self = ZalterenAdActivity.this;
				// The callback opens the processed URI with ACTION_VIEW, hides the spinner and
				// finishes the activity.
				AdManager.getInstance().handleClickRequest(self.ad.tapUrlString(), new AdManager.AdManagerRedirectUrlProcessedCallback() {
					@Override
					public void redirectProcessed(Uri processedUri) {
						Intent i = new Intent(Intent.ACTION_VIEW, processedUri);
						self.startActivity(i);
						processingIndicator.setVisibility(View.INVISIBLE);
						self.cleanUpAdActivity();
					}
				});
			}
		});

		processingIndicator = new ProgressBar(this);
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		processingIndicator.setLayoutParams(layoutParams);
		processingIndicator.setIndeterminate(true);
		// An id is needed so the Cancel button's BELOW rule can refer to the spinner; no other
		// view here sets an id.
		processingIndicator.setId(101);
		contentView.addView(processingIndicator);

		cancelButton = new Button(this);
		cancelButton.setText("Cancel");

		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.BELOW, processingIndicator.getId());
		// This 10 px top margin is raw pixels, unlike the density-scaled margins of the credits
		// label.
		layoutParams.setMargins(0, 10, 0, 0);
		cancelButton.setLayoutParams(layoutParams);

		contentView.addView(cancelButton);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cleanUpAdActivity();
			}
		});

		String imageUrl = null;

		ad = null;
		// Saved state is checked before intent extras; if both yield null, ad stays null and no
		// image is loaded.
		if (savedInstanceState != null) {
			ad = zalterenAdFromBundle(savedInstanceState);
		}
		if (ad == null) {
			Bundle intentExtras = getIntent().getExtras();
			ad = zalterenAdFromBundle(intentExtras);
		}

		if (ad != null) {
			imageUrl = ad.expandedContentImageURLForView(contentView);
		}

		if (imageUrl != null) {
			final ZalterenAdActivity self = this;
			AdManager adManager = AdManager.getInstance();
			AsyncImageLoader imageLoader = adManager.asyncImageLoader();
			// The drawable returned now goes through setExpandedAdImageViewDrawable, which ignores
			// null; the callback sets the image later when it delivers a non-null drawable.
			Drawable cachedDrawable = imageLoader.loadDrawable(imageUrl, new AsyncImageLoader.ImageLoadedCallback() {
				public void imageLoaded(Drawable drawable, String imageUrl) {
					if (drawable != null) {
						self.setExpandedAdImageViewDrawable(drawable);
					}
				}
			});

			setExpandedAdImageViewDrawable(cachedDrawable);
		}

		// Runs after any cached drawable was set; the close-box move posted then still runs after
		// onCreate returns, by which time this button exists.
		initCloseBoxButton();

		if (ad != null) {
			// Counted each time onCreate finds an ad, including when the activity is recreated
			// from saved state.
			ad.sendCountExpandedAdOpened();
		}
	}
}
