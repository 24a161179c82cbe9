/*
 * Checks that each of the three list screens puts exactly one child, the ad view, into its top
 * layout, and that debug mode leaves that layout empty.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import jp.co.weltatia.android.sxbrowser.fav.FavoritesList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The ad banner on the list screens. */
public class AdBannerTest extends BrowserTestBase {

	private static LinearLayout top(Class<? extends Activity> screen) {
		Activity activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
		return (LinearLayout) activity.findViewById(R.id.topLayout);
	}

	@After
	public void leaveDebugMode() {
		// _debug is a static flag, so it is reset after every test; otherwise later tests would
		// start with no ad.
		SxBrowser._debug = false;
	}

	@Test
	public void listScreensShowTheAdInTheirTopLayout() {
		startBrowser();
		for (Class<? extends Activity> screen : new Class[] {FavoritesList.class, HtmlFileList.class, WindowList.class}) {
			LinearLayout top = top(screen);
			assertEquals(screen.getName(), 1, top.getChildCount());
			assertEquals(R.id.adView, top.getChildAt(0).getId());
		}
	}

	@Test
	public void debugModeShowsNoAd() {
		startBrowser();
		SxBrowser._debug = true;
		assertEquals(0, top(WindowList.class).getChildCount());
	}
}
