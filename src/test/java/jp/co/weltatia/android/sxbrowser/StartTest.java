/*
 * Checks which URL the window loads when the browser starts from the launcher, from a VIEW or SEND
 * intent, or receives a new intent while running. Each result is read from current(), the window
 * being shown.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starting the browser. */
public class StartTest extends BrowserTestBase {

	@Test
	public void launcherLoadsHomePageInWindowOne() {
		startBrowser();
		assertEquals(1, SxBrowser._webViewList.size());
		assertEquals("http://www.google.com/", current().getUrl());
	}

	@Test
	public void launcherLoadsTheHomePageSetting() {
		setPref("homeUrl", "http://home.example/");
		startBrowser();
		assertEquals("http://home.example/", current().getUrl());
	}

	@Test
	public void viewAndSendIntentsLoadTheirUrl() {
		startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse("http://view.example/a")));
		assertEquals("http://view.example/a", current().getUrl());

		// The first start left its window in the static list, so the list is set to null before
		// the browser is started again.
		SxBrowser._webViewList = null;
		startBrowser(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://send.example/"));
		assertEquals("http://send.example/", current().getUrl());
	}

	@Test
	public void javascriptUrlIsDropped() {
		// Leading spaces and mixed case still count as a javascript URL, which is dropped and the
		// home page loaded instead.
		startBrowser(new Intent(Intent.ACTION_VIEW, Uri.parse("  JavaScript:alert(1)")));
		assertEquals("http://www.google.com/", current().getUrl());
	}

	@Test
	public void newIntentLoadsInTheCurrentWindow() {
		ActivityController<SxBrowser> controller = Robolectric.buildActivity(SxBrowser.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://new.example/")));
		assertEquals(1, SxBrowser._webViewList.size());
		assertEquals("http://new.example/", current().getUrl());

		// A javascript URL sent as text is ignored and the window keeps its page.
		controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "javascript:x()"));
		assertEquals("http://new.example/", current().getUrl());
	}
}
