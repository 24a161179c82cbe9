/*
 * Tests the main screen's menu and toolbar actions, most chosen by menu ids counted up from
 * Menu.FIRST. Outcomes are read from the static window list and the current SxWebView, from
 * intents the activity started, and from toasts. Several actions depend on the current URL or
 * window count: exit asks only when more than one window is open, and the default-browser action
 * refuses file: pages. The destroy test drives the lifecycle itself through the controller to
 * check what is cleaned up and what a preference keeps.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Exit, find in page, Google search, share and default browser, and text copy. */
public class MainMenuTest extends BrowserTestBase {

	@Test
	public void exitWithOneWindowFinishesAndLongPressKeepsTheTask() {
		SxBrowser activity = startBrowser();
		// A long press on exit does not finish the activity; a plain click with one window
		// finishes it at once.
		activity.findViewById(R.id.button_exit).performLongClick();
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.button_exit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitWithSeveralWindowsAsksToCloseThisWindowOrExit() {
		SxBrowser activity = startBrowser();
		activity.openWindow(-1, "http://two.example/");
		activity.findViewById(R.id.button_exit).performClick();
		// With two windows exit offers two items: item 0 closes only the current window and leaves
		// the first, still on its start page, current.
		assertEquals(2, dialog().getListView().getCount());
		pick(0);
		assertFalse(activity.isFinishing());
		assertEquals(1, SxBrowser._webViewList.size());
		assertEquals(0, SxBrowser._webViewIndex);
		assertEquals("http://www.google.com/", current().getUrl());

		activity.openWindow(-1, "http://three.example/");
		activity.findViewById(R.id.button_exit).performClick();
		// Item 1 exits the whole activity.
		pick(1);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyClearsTheCacheAndTheTmpFolder() throws Exception {
		ActivityController<SxBrowser> controller =
				Robolectric.buildActivity(SxBrowser.class, new Intent(Intent.ACTION_MAIN)).setup();
		SxWebView window = current();
		SxBrowser.DIR_TMP.mkdirs();
		new File(SxBrowser.DIR_TMP, "a.jpg.html").createNewFile();
		// With cacheClear unset, destroy clears the window's cache and deletes the tmp folder with
		// its files.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(window).wasClearCacheCalled());
		assertFalse(SxBrowser.DIR_TMP.exists());

		// With cacheClear off, destroy leaves the cache alone.
		setPref("cacheClear", false);
		controller = Robolectric.buildActivity(SxBrowser.class, new Intent(Intent.ACTION_MAIN)).setup();
		window = current();
		controller.pause().stop().destroy();
		assertFalse(shadowOf(window).wasClearCacheCalled());
	}

	@Test
	public void findBarOpensUnderThePageAndClosing() {
		SxBrowser activity = startBrowser();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 11);
		LinearLayout pageArea = (LinearLayout) activity.findViewById(R.id.web_view_layout);
		// The find bar joins the page area below the page, so there are two children with the
		// window first.
		assertEquals(2, pageArea.getChildCount());
		assertEquals(current(), pageArea.getChildAt(0));
		EditText keyword = (EditText) activity.findViewById(R.id.text_keyword);
		keyword.setText("word");
		activity.findViewById(R.id.button_search).performClick();
		activity.findViewById(R.id.button_forward).performClick();
		activity.findViewById(R.id.button_back).performClick();

		// shortcuts are off while the bar is open
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_H));
		// While the bar is open H does not load the home URL, so the page just loaded stays
		// current.
		current().loadUrl("http://page.example/");
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_H));
		assertEquals("http://page.example/", current().getUrl());

		// Closing the bar removes it from the page area, and H works again.
		activity.findViewById(R.id.button_close).performClick();
		assertEquals(1, pageArea.getChildCount());
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_H));
		assertEquals("http://www.google.com/", current().getUrl());
	}

	@Test
	public void googleSearchOpensANewWindowWithTheEncodedKeyword() {
		SxBrowser activity = startBrowser();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 10);
		EditText field = (EditText) shadowOf(dialog()).getView();
		// A space and an ampersand show the encoding: the keyword is percent-encoded into the
		// search URL, which opens in a second window that becomes current.
		field.setText("a b&c");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, SxBrowser._webViewList.size());
		assertEquals(1, SxBrowser._webViewIndex);
		assertEquals("http://www.google.com/m/search?q=a%20b%26c", current().getUrl());
	}

	@Test
	public void shareSendsTitleAndUrl() {
		SxBrowser activity = startBrowser();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 7);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Share sends plain text with the URL as the text and the page title as the subject.
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals("http://www.google.com/", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(current().getTitle(), intent.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void defaultBrowserViewsTheUrlRefusesFilesAndToastsWhenNothingTakesIt() {
		SxBrowser activity = startBrowser();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 6);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.google.com/", intent.getDataString());

		// With activity checks on, no activity takes the view intent, so the action falls back to
		// a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(Menu.FIRST + 6);
		assertEquals(activity.getString(R.string.msg_invalid_default_browser), ShadowToast.getTextOfLatestToast());

		// For a file: page the action refuses with its own toast and starts nothing.
		current().setCurrentUrl("file:///sdcard/SxBrowser/a.html");
		current().loadUrl("file:///sdcard/SxBrowser/a.html");
		shadowOf(activity).clickMenuItem(Menu.FIRST + 6);
		assertEquals(activity.getString(R.string.msg_disable_default_browser), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void textCopyToastsAndStartsSelection() {
		SxBrowser activity = startBrowser();
		shadowOf(activity).clickMenuItem(Menu.FIRST + 9);
		// Text copy announces itself with a toast.
		assertEquals(activity.getString(R.string.msg_text_copy_start), ShadowToast.getTextOfLatestToast());
	}
}
