/*
 * Shared setup and helpers for the browser's Robolectric tests. Before each test the static window
 * state of SxBrowser is cleared, the bookmark provider is registered under the browser authority
 * and the save folder is emptied. The helpers then drive dialogs and lists as a user would,
 * draining the main looper after each action so queued work has run before a test looks.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import systembrowser.BookmarksProvider;

/**
 * Starts each test as the host does: the bookmark store registered, no windows left from
 * another test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {

	@Before
	public void resetHost() throws Exception {
		// The window list and index are static and would carry over from an earlier test in the
		// same run.
		SxBrowser._webViewList = null;
		SxBrowser._webViewIndex = 0;
		Robolectric.setupContentProvider(BookmarksProvider.class, "browser");
		org.apache.commons.io.FileUtils.deleteDirectory(SxBrowser.DIR_SAVE);
		SxBrowser.DIR_SAVE.mkdirs();
	}

	protected static void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Anything that is not a Boolean is stored as a string, the form list preferences keep
		// their values in.
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	protected static SxBrowser startBrowser() {
		// A launcher MAIN intent, as the home screen sends.
		return startBrowser(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	protected static SxBrowser startBrowser(Intent intent) {
		return Robolectric.buildActivity(SxBrowser.class, intent).setup().get();
	}

	protected static SxWebView current() {
		return SxBrowser._webViewList.get(SxBrowser._webViewIndex);
	}

	protected static AlertDialog dialog() {
		idle();
		// Gives null when no alert dialog has been shown, which a test can assert.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps item {@code which} of the latest list dialog. */
	protected static void pick(int which) {
		ListView list = dialog().getListView();
		shadowOf(list).performItemClick(which);
		idle();
	}

	/** Long-presses a row, as a user opens its context menu. */
	protected static void longPressRow(ListView list, String text) {
		idle();
		int position = shadowOf(list).findIndexOfItemContainingText(text);
		// The adapter position is turned into a child index by subtracting the first visible
		// position, so the row must be on screen.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
	}

	protected static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the result of the started screen back to the caller, as Android does. */
	protected static void returnResult(Activity caller, Intent started, Activity callee) {
		// Delivers the callee's result code and data to the caller as the reply to the started
		// intent.
		shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		idle();
	}
}
