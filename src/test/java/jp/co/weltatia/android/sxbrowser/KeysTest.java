/*
 * Tests the browser's keyboard shortcuts by sending key-down events straight to dispatchKeyEvent
 * and checking the dialog, started activity or page the key led to. What a key does depends on two
 * preferences set through setPref, enableKeyShortcut and backKeyGoBack, and on what the page's hit
 * test reports. Navigation checks use Robolectric's web view history, so going back or forward
 * shows up as a change of the current URL.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import jp.co.weltatia.android.sxbrowser.fav.FavoritesList;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Key shortcuts. */
public class KeysTest extends BrowserTestBase {

	private static boolean key(SxBrowser activity, int code) {
		// Only a key-down is sent; the result is whether the activity consumed it.
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void letterKeysOpenTheirScreensAndDialogs() {
		SxBrowser activity = startBrowser();
		key(activity, KeyEvent.KEYCODE_A);
		assertEquals(activity.getString(R.string.add_bookmark), shadowOf(dialog()).getTitle().toString());
		key(activity, KeyEvent.KEYCODE_G);
		assertEquals(activity.getString(R.string.msg_google_search), shadowOf(dialog()).getTitle().toString());
		key(activity, KeyEvent.KEYCODE_B);
		// B opens the bookmark list, P the settings with the current URL as an extra, and the
		// search key the window list.
		assertEquals(FavoritesList.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		key(activity, KeyEvent.KEYCODE_P);
		Intent setting = shadowOf(activity).getNextStartedActivity();
		assertEquals(Setting.class.getName(), setting.getComponent().getClassName());
		assertEquals("http://www.google.com/", setting.getStringExtra(Setting.INTENT_CURRENT_URL));
		key(activity, KeyEvent.KEYCODE_SEARCH);
		assertEquals(WindowList.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Gives the S chooser an entry; item 0 of that chooser loads it in the current window.
		setPref("homeUrlSub1", "http://sub.example/");
		key(activity, KeyEvent.KEYCODE_S);
		pick(0);
		assertEquals("http://sub.example/", current().getUrl());
		// D-pad center on an ordinary page opens the search dialog, as G does.
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(activity.getString(R.string.msg_google_search), shadowOf(dialog()).getTitle().toString());
		key(activity, KeyEvent.KEYCODE_X);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void navigationKeysActOnTheCurrentWindow() {
		SxBrowser activity = startBrowser();
		ShadowWebView page = shadowOf((WebView) current());
		// With c current, comma goes back one entry, DEL back again and period forward, each
		// checked by the URL.
		page.pushEntryToHistory("http://a.example/");
		page.pushEntryToHistory("http://b.example/");
		page.pushEntryToHistory("http://c.example/");
		key(activity, KeyEvent.KEYCODE_COMMA);
		assertEquals("http://b.example/", current().getUrl());
		key(activity, KeyEvent.KEYCODE_DEL);
		assertEquals("http://a.example/", current().getUrl());
		key(activity, KeyEvent.KEYCODE_PERIOD);
		assertEquals("http://b.example/", current().getUrl());
		key(activity, KeyEvent.KEYCODE_R);
		assertEquals(1, page.getReloadInvocations());
		// D-pad up and left are consumed rather than passed on.
		assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(key(activity, KeyEvent.KEYCODE_DPAD_LEFT));
		key(activity, KeyEvent.KEYCODE_H);
		assertEquals("http://www.google.com/", current().getUrl());
	}

	@Test
	public void backKeyGoesBackOnlyWhenSet() {
		SxBrowser activity = startBrowser();
		shadowOf((WebView) current()).pushEntryToHistory("http://a.example/");
		shadowOf((WebView) current()).pushEntryToHistory("http://b.example/");
		// With backKeyGoBack on, BACK is consumed and moves the page back one entry.
		setPref("backKeyGoBack", true);
		assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
		assertEquals("http://a.example/", current().getUrl());

		setPref("backKeyGoBack", false);
		key(activity, KeyEvent.KEYCODE_BACK);
		// With it off, BACK is left to the activity's usual handling, which finishes it once the
		// matching key-up arrives.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shortcutsOffBySettingOrInAPageFieldButVolumeKeysAlwaysScroll() {
		SxBrowser activity = startBrowser();
		current().loadUrl("http://page.example/");
		// With shortcuts off, H changes nothing, but volume-down is still consumed.
		setPref("enableKeyShortcut", false);
		key(activity, KeyEvent.KEYCODE_H);
		assertEquals("http://page.example/", current().getUrl());
		assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_DOWN));

		setPref("enableKeyShortcut", true);
		// The hit test reports an edit-text field; shortcuts are then skipped, so H changes
		// nothing and D-pad center opens no dialog, while volume-up is still consumed.
		shadowOf((WebView) current()).setHitTestResult(
				ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null));
		key(activity, KeyEvent.KEYCODE_H);
		assertEquals("http://page.example/", current().getUrl());
		key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertNull(dialog());
		assertTrue(key(activity, KeyEvent.KEYCODE_VOLUME_UP));
	}
}
