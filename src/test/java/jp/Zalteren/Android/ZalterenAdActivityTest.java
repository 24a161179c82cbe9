/*
 * Robolectric tests for the expanded ad screen. Before each test a blank PNG is written to a
 * temporary folder and its file URI becomes the ad's image URL. Each test then runs the activity
 * through create, start, resume and visible, and polls the main looper until the image view holds
 * a drawable. Views are reached by their position under the content root rather than by id, so the
 * screen's child order is part of what every test relies on.
 */
package jp.Zalteren.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The expanded ad screen. */
@RunWith(RobolectricTestRunner.class)
public class ZalterenAdActivityTest {

	/**
	 * Extras key the screen reads the ad from; the tests put either a ZalterenAd or the raw
	 * HashMap under it.
	 */
	private static final String KEY = "jp.Zalteren.Android.ZalterenAd";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Rebuilt before each test: imageUrl points at the temporary PNG and tapUrl is the address a
	 * tap must open.
	 */
	private HashMap<String, String> adValues;

	@Before
	public void writeAdImage() throws Exception {
		File image = folder.newFile("ad.png");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
		adValues = new HashMap<String, String>();
		adValues.put("imageUrl", image.toURI().toString());
		adValues.put("tapUrl", "http://ad.example/click");
	}

	/** Image view, spinner, Cancel and close box, in the order the screen adds them. */
	private static View part(ZalterenAdActivity activity, int index) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// index + 1 skips the root layout's first child, so part 0 is its second child; reordering
		// the screen's children breaks every test here.
		return ((ViewGroup) content.getChildAt(0)).getChildAt(index + 1);
	}

	private static ZalterenAdActivity showAndWait(ZalterenAdActivity activity) throws Exception {
		ExpandedAdImageView image = (ExpandedAdImageView) part(activity, 0);
		// Up to 40 tries, each sleeping 50 ms and then draining the main looper, about 2 seconds
		// in all; it stops once a drawable appears and, with no ad, returns after the last try
		// without failing.
		for (int i = 0; i < 40 && image.getImageDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs any main-thread task scheduled within the next 10 ms before the test goes on to its
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return activity;
	}

	private ZalterenAdActivity start(Bundle extras, Bundle saved) throws Exception {
		Intent intent = new Intent().putExtras(extras);
		return showAndWait(Robolectric.buildActivity(ZalterenAdActivity.class, intent)
				.create(saved).start().resume().visible().get());
	}

	private Bundle adBundle() {
		Bundle bundle = new Bundle();
		bundle.putSerializable(KEY, new ZalterenAd(adValues));
		return bundle;
	}

	@Test
	public void imageArrivesAndATapOpensTheClickUrl() throws Exception {
		// The counter is static and outlives a single test, so it is compared with the value read
		// before this start, not with an absolute number.
		int opened = ZalterenAd.expandedAdOpenedCount;
		ZalterenAdActivity activity = start(adBundle(), null);
		assertNotNull(((ExpandedAdImageView) part(activity, 0)).getImageDrawable());
		assertEquals(View.INVISIBLE, part(activity, 1).getVisibility());
		assertEquals(View.INVISIBLE, part(activity, 2).getVisibility());
		assertEquals(View.VISIBLE, part(activity, 3).getVisibility());
		android.graphics.Rect bounds = ((ExpandedAdImageView) part(activity, 0)).imageBounds();
		assertTrue(bounds.top > 0);
		// The close box is placed from the image's drawn bounds: its top margin must equal the
		// image's top offset.
		assertEquals(bounds.top, ((ViewGroup.MarginLayoutParams) part(activity, 3).getLayoutParams()).topMargin);
		assertEquals(opened + 1, ZalterenAd.expandedAdOpenedCount);

		part(activity, 0).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://ad.example/click", view.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAndCloseBoxClose() throws Exception {
		ZalterenAdActivity activity = start(adBundle(), null);
		part(activity, 3).performClick();
		assertTrue(activity.isFinishing());

		Bundle none = new Bundle();
		none.putString("other", "x");
		activity = start(none, null);
		part(activity, 2).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adFromAHashMapOrSavedStateLoads() throws Exception {
		Bundle map = new Bundle();
		map.putSerializable(KEY, adValues);
		assertNotNull(((ExpandedAdImageView) part(start(map, null), 0)).getImageDrawable());

		Bundle none = new Bundle();
		none.putString("other", "x");
		// This intent holds no ad, so the drawable can only come from the ad in the saved-state
		// bundle given to create.
		assertNotNull(((ExpandedAdImageView) part(start(none, adBundle()), 0)).getImageDrawable());
	}

	@Test
	public void noAdLeavesSpinnerAndCancelUp() throws Exception {
		// started with no extras at all; a tap on the image area then opens nothing
		ZalterenAdActivity activity = showAndWait(Robolectric.buildActivity(ZalterenAdActivity.class)
				.create().start().resume().visible().get());
		// With no ad there is no click URL, so the tap starts nothing, and the spinner and Cancel
		// stay visible, unlike the loaded case where both are hidden.
		part(activity, 0).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(View.VISIBLE, part(activity, 1).getVisibility());
		assertEquals(View.VISIBLE, part(activity, 2).getVisibility());
	}
}
