/*
 * Checks the browser's window handling: the window list activity it starts for a result, gestures
 * drawn over the toolbar, and the default-browser entry switched from settings. Most tests build
 * three windows, open the list from the menu, build the WindowList activity from the captured
 * intent and act on it. They then hand its result back through returnResult, and only after that
 * assert on the browser's static window list and index.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The window list, toolbar gestures and the default-browser entry. */
public class WindowsTest extends BrowserTestBase {

	/**
	 * The browser under test and the intent it last started for the list; both go to returnResult.
	 */
	private SxBrowser browser;
	private Intent started;

	/** Three windows (home page, one, two), the last one shown. */
	private void threeWindows() {
		browser = startBrowser();
		browser.openWindow(-1, "http://one.example/");
		browser.openWindow(-1, "http://two.example/");
	}

	private WindowList openList() {
		shadowOf(browser).clickMenuItem(Menu.FIRST + 8);
		// The intent is captured so the WindowList built next gets the same extras the browser
		// sent.
		started = shadowOf(browser).getNextStartedActivityForResult().intent;
		WindowList list = Robolectric.buildActivity(WindowList.class, started).setup().get();
		idle();
		return list;
	}

	private void closeFromList(String title) {
		WindowList list = openList();
		longPressRow(list.getListView(), title);
		// Index 0 of the long-press menu closes that window; the tests expect the close to hold
		// even though the list is then left with cancel.
		pick(0);
		list.findViewById(R.id.button_cancel).performClick();
		returnResult(browser, started, list);
	}

	@Test
	public void listShowsEveryTitleAndATapSwitchesWindow() {
		threeWindows();
		browser.openWindow(-1, "");
		WindowList list = openList();
		ListView rows = list.getListView();
		assertEquals(4, rows.getCount());
		assertEquals("http://www.google.com/", rows.getItemAtPosition(0));
		assertEquals("http://two.example/", rows.getItemAtPosition(2));
		// A window with an empty URL is listed under msg_title_empty.
		assertEquals(list.getString(R.string.msg_title_empty), rows.getItemAtPosition(3));
		shadowOf(rows).performItemClick(1);
		returnResult(browser, started, list);
		assertEquals(1, SxBrowser._webViewIndex);
		assertEquals("http://one.example/", current().getUrl());
	}

	@Test
	public void newAndCopyWindowButtons() {
		threeWindows();
		WindowList list = openList();
		list.findViewById(R.id.button_window_copy).performClick();
		returnResult(browser, started, list);
		assertEquals(4, SxBrowser._webViewList.size());
		// Copy appends a window with the current URL and shows it: index 3 of four.
		assertEquals(3, SxBrowser._webViewIndex);
		assertEquals("http://two.example/", current().getUrl());

		list = openList();
		list.findViewById(R.id.button_window_new).performClick();
		returnResult(browser, started, list);
		assertEquals(5, SxBrowser._webViewList.size());
		assertEquals("http://www.google.com/", current().getUrl());
	}

	@Test
	public void closingAWindowKeepsTheCurrentOne() {
		threeWindows();
		// From [home, one, two] on two, closing home shifts two to index 1 and keeps it shown.
		closeFromList("http://www.google.com/");
		assertEquals(2, SxBrowser._webViewList.size());
		assertEquals("http://two.example/", current().getUrl());

		closeFromList("http://two.example/");
		// Closing the shown last window moves to the one left, at 0.
		assertEquals(0, SxBrowser._webViewIndex);
		assertEquals("http://one.example/", current().getUrl());

		browser.openWindow(-1, "http://three.example/");
		browser.openWindow(0, null);
		// Here the list is [one, three] with one shown; closing three leaves the index at 0.
		closeFromList("http://three.example/");
		assertEquals(0, SxBrowser._webViewIndex);
		assertEquals("http://one.example/", current().getUrl());
	}

	@Test
	public void closingTheCurrentMiddleWindowShowsTheNextOne() {
		threeWindows();
		browser.openWindow(1, null);
		closeFromList("http://one.example/");
		// Closing the shown middle window of [home, one, two] keeps index 1, which now holds two.
		assertEquals(1, SxBrowser._webViewIndex);
		assertEquals("http://two.example/", current().getUrl());
	}

	@Test
	public void backKeyAndCancelChangeNothing() {
		threeWindows();
		WindowList list = openList();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		// Back finishes the list with a result intent that carries no extras, so nothing changes.
		assertNull(shadowOf(list).getResultIntent().getExtras());
		returnResult(browser, started, list);
		assertEquals(3, SxBrowser._webViewList.size());
		assertEquals(2, SxBrowser._webViewIndex);
	}

	/**
	 * Builds a one-stroke gesture through the given x positions: each segment gets 10 evenly
	 * spaced points, y rises by 10 per segment and time by 10 per point, then the last x is added
	 * at y 100. stroke(0, 300) gives x 0, 30 ... 270, 300, which is 11 points.
	 */
	private static Gesture stroke(float... xs) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < xs.length - 1; i++) {
			for (int j = 0; j < 10; j++) {
				float x = xs[i] + (xs[i + 1] - xs[i]) * j / 10;
				points.add(new GesturePoint(x, 100 + i * 10, points.size() * 10));
			}
		}
		points.add(new GesturePoint(xs[xs.length - 1], 100, points.size() * 10));
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		return gesture;
	}

	/** Hands a gesture drawn over the toolbar to the overlay's listeners. */
	private void draw(Gesture gesture) {
		GestureOverlayView overlay = (GestureOverlayView) browser.findViewById(R.id.gestures);
		// Reads the overlay's private listener list and calls each listener directly instead of
		// feeding touch events; idle then runs what they posted.
		List<GestureOverlayView.OnGesturePerformedListener> listeners =
				ReflectionHelpers.getField(overlay, "mOnGesturePerformedListeners");
		for (GestureOverlayView.OnGesturePerformedListener listener : listeners) {
			listener.onGesturePerformed(overlay, gesture);
		}
		idle();
	}

	@Test
	public void gesturesSwitchWindowsWithoutWrappingAndOpenTheList() {
		threeWindows();
		// Left to right moves to the previous window, 2 to 1.
		draw(stroke(0, 300));
		assertEquals(1, SxBrowser._webViewIndex);
		assertEquals("http://one.example/", current().getUrl());
		draw(stroke(0, 300));
		draw(stroke(0, 300));
		// Two more strokes stop at 0 with no wrap to the last window.
		assertEquals(0, SxBrowser._webViewIndex);
		draw(stroke(300, 0));
		assertEquals(1, SxBrowser._webViewIndex);
		draw(stroke(300, 0));
		draw(stroke(300, 0));
		// Right to left counts up and stops at 2.
		assertEquals(2, SxBrowser._webViewIndex);
		assertNull(shadowOf(browser).getNextStartedActivity());

		// Out and back opens the window list and leaves the index as it was.
		draw(stroke(0, 300, 0));
		assertEquals(WindowList.class.getName(),
				shadowOf(browser).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(2, SxBrowser._webViewIndex);
	}

	@Test
	public void defaultBrowserEntryOpensUrlsOnceAllowed() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://link.example/"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
		// Before the setting is on, no activity takes browsable links.
		assertTrue(pm.queryIntentActivities(view, 0).isEmpty());

		Setting setting = Robolectric.buildActivity(Setting.class, new Intent()).setup().get();
		CheckBoxPreference allow = (CheckBoxPreference) setting.getPreferenceScreen().findPreference("allowDefault");
		// Checking allowDefault enables the SxBrowserDummy component, which then answers the view
		// intent.
		allow.performClick(setting.getPreferenceScreen());
		ComponentName dummy = new ComponentName(setting, SxBrowserDummy.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(dummy));
		assertEquals(SxBrowserDummy.class.getName(),
				pm.queryIntentActivities(view, 0).get(0).activityInfo.name);

		// Starting it with the link opens the URL in the browser's current window.
		Robolectric.buildActivity(SxBrowserDummy.class, view).setup();
		assertEquals("http://link.example/", current().getUrl());

		allow.performClick(setting.getPreferenceScreen());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(dummy));
	}
}
