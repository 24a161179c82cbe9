/*
 * Drives the browser activity under Robolectric through its toolbar buttons, their long-press
 * lists, the URL input dialog, title bar taps, the save-name prompt and the portrait and landscape
 * layouts. Each test acts on a view, then checks the current window's URL or settings, or the
 * latest dialog; dialog(), pick() and press() act on the dialog the preceding action opened.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Toolbar navigation, URL input, title bar taps and the orientation layout. */
public class ToolbarTest extends BrowserTestBase {

	/**
	 * Leaves the current window with four history entries and on the last one, so back has three
	 * targets and forward has none.
	 */
	private SxBrowser startWithHistory() {
		SxBrowser activity = startBrowser();
		for (String url : new String[] {"http://www.google.com/", "http://a.example/",
				"http://b.example/", "http://c.example/"}) {
			shadowOf(current()).pushEntryToHistory(url);
		}
		// Reports the last entry as finished so the browser's page-finished handling runs before
		// the enabled states of back and forward are checked.
		shadowOf(current()).getWebViewClient().onPageFinished(current(), "http://c.example/");
		return activity;
	}

	@Test
	public void backForwardReloadHomeActOnTheCurrentWindow() {
		SxBrowser activity = startWithHistory();
		View back = activity.findViewById(R.id.button_back);
		View forward = activity.findViewById(R.id.button_forward);
		assertTrue(back.isEnabled());
		assertFalse(forward.isEnabled());

		back.performClick();
		assertEquals("http://b.example/", current().getUrl());
		forward.performClick();
		assertEquals("http://c.example/", current().getUrl());

		activity.findViewById(R.id.button_reload).performClick();
		// Reload leaves the URL as it was, so it is checked by the count of reload calls.
		assertEquals(1, shadowOf(current()).getReloadInvocations());

		activity.findViewById(R.id.button_home).performClick();
		// Home loads the home page, the same URL the history starts with.
		assertEquals("http://www.google.com/", current().getUrl());
	}

	@Test
	public void fileSchemePageDisablesReloadAndSave() {
		SxBrowser activity = startBrowser();
		// Turns on the shadow's page-load callbacks so the loadUrl below reaches the browser's
		// client as a finished page.
		shadowOf(current()).performSuccessfulPageLoadClientCallbacks();
		current().loadUrl("file:///sdcard/page.html");
		idle();
		// With a file: URL and no forward history, all three buttons are off.
		assertFalse(activity.findViewById(R.id.button_reload).isEnabled());
		assertFalse(activity.findViewById(R.id.button_save).isEnabled());
		assertFalse(activity.findViewById(R.id.button_forward).isEnabled());
	}

	@Test
	public void longPressBackAndForwardListHistoryNearestFirst() {
		SxBrowser activity = startWithHistory();
		activity.findViewById(R.id.button_back).performLongClick();
		AlertDialog dialog = dialog();
		// Nearest first: from c the list is b, a, google, so index 1 goes two steps back to a.
		assertEquals(3, dialog.getListView().getCount());
		assertEquals("http://b.example/", dialog.getListView().getItemAtPosition(0));
		assertEquals("http://www.google.com/", dialog.getListView().getItemAtPosition(2));
		pick(1);
		assertEquals("http://a.example/", current().getUrl());

		activity.findViewById(R.id.button_forward).performLongClick();
		// From a the forward list starts at b, so index 1 is c.
		assertEquals("http://b.example/", dialog().getListView().getItemAtPosition(0));
		pick(1);
		assertEquals("http://c.example/", current().getUrl());
	}

	@Test
	public void longPressHomeListsSubHomePagesOnlyWhenSet() {
		SxBrowser activity = startBrowser();
		activity.findViewById(R.id.button_home).performLongClick();
		// With no sub home page set, a long press opens no dialog.
		assertNull(ShadowAlertDialog.getLatestDialog());

		setPref("homeUrlSub2", "http://sub2.example/");
		setPref("homeUrlSub4", "http://sub4.example/");
		activity.findViewById(R.id.button_home).performLongClick();
		// Only the two set slots are listed, in slot order, so index 1 is the fourth sub home
		// page.
		assertEquals(2, dialog().getListView().getCount());
		pick(1);
		assertEquals("http://sub4.example/", current().getUrl());
	}

	@Test
	public void longPressReloadReloadsWithTheChosenUserAgent() {
		SxBrowser activity = startBrowser();
		activity.findViewById(R.id.button_reload).performLongClick();
		// Seven user-agent choices; one pick both sets the agent string and causes one reload.
		assertEquals(7, dialog().getListView().getCount());
		pick(2);
		assertEquals("Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1)",
				current().getSettings().getUserAgentString());
		assertEquals(1, shadowOf(current()).getReloadInvocations());
	}

	@Test
	public void inputUrlDialogIsPrefilledAndLoadsWhatWasTyped() {
		SxBrowser activity = startBrowser();
		// The test expects this menu item to open the URL input dialog, with the current URL in
		// its field.
		shadowOf(activity).clickMenuItem(android.view.Menu.FIRST + 4);
		EditText field = (EditText) shadowOf(dialog()).getView();
		assertEquals("http://www.google.com/", field.getText().toString());
		field.setText("http://typed.example/");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://typed.example/", current().getUrl());
	}

	@Test
	public void titleTapRunsTheActionsSet() throws Exception {
		// Set before start; the test expects 3 on a tap to open the URL input dialog and 4 on a
		// long press to share the URL with ACTION_SEND.
		setPref("title_tap", "3");
		setPref("title_tap_long", "4");
		SxBrowser activity = startBrowser();
		// The title view is a private field of the window, so it is read through reflection.
		Field field = activity.getWindow().getClass().getDeclaredField("mTitleView");
		field.setAccessible(true);
		TextView title = (TextView) field.get(activity.getWindow());

		title.performClick();
		assertEquals(activity.getString(R.string.msg_input_url),
				shadowOf(dialog()).getMessage().toString());

		title.performLongClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://www.google.com/", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void landscapePutsTheToolbarBesideThePage() {
		// The controller is kept so the configuration changes below reach this same activity.
		ActivityController<SxBrowser> controller =
				Robolectric.buildActivity(SxBrowser.class, new Intent(Intent.ACTION_MAIN)).setup();
		SxBrowser activity = controller.get();
		LinearLayout root = (LinearLayout) activity.findViewById(R.id.layout_root);
		LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.layout_button);
		assertEquals(LinearLayout.VERTICAL, root.getOrientation());
		assertEquals(LinearLayout.HORIZONTAL, buttons.getOrientation());

		// configurationChange delivers a configuration built from the new qualifiers.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication()
				.getResources().getConfiguration()));
		// Landscape swaps both orientations: toolbar beside the page, buttons in a column.
		assertEquals(LinearLayout.HORIZONTAL, root.getOrientation());
		assertEquals(LinearLayout.VERTICAL, buttons.getOrientation());

		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication()
				.getResources().getConfiguration()));
		assertEquals(LinearLayout.VERTICAL, root.getOrientation());
	}

	@Test
	public void saveNameMakesSignsFullWidthAndFallsBackToTheUrl() {
		SxBrowser activity = startBrowser();
		shadowOf(current()).performSuccessfulPageLoadClientCallbacks();
		current().loadUrl("http://x.example/a|b<c>");
		idle();
		activity.findViewById(R.id.button_save).performClick();
		pick(0);
		EditText name = (EditText) shadowOf(dialog()).getView();
		// Each of : / | < > in the URL becomes its full-width form; the dots stay as they are.
		assertEquals("http\uff1a\uff0f\uff0fx.example\uff0fa\uff5cb\uff1cc\uff1e", name.getText().toString());

		// A title of one blank forces the fallback: the name comes from the URL's last path
		// segment without its extension, so index.html gives index.
		SxBrowser._webViewList.add(new SxWebView(activity, "http://x.example/dir/index.html") {
			@Override
			public String getTitle() {
				return " ";
			}
		});
		// Index 1 is the added window, after the start window at 0.
		activity.openWindow(1, null);
		activity.findViewById(R.id.button_save).performClick();
		pick(0);
		name = (EditText) shadowOf(dialog()).getView();
		assertEquals("index", name.getText().toString());
	}
}
