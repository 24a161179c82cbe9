/*
 * Drives the current window's WebViewClient, WebChromeClient, download listener and long-click
 * listener by hand through Robolectric shadows, and checks what the browser activity does in
 * response. Each test starts the activity with startBrowser, reaches the client of the window
 * returned by current(), calls one callback directly and then inspects the title, buttons, started
 * intents, dialogs or a recording handler. Dialog answers go through the base class helpers
 * dialog, press and pick, so a dialog must already be showing when they are called.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Page events from the WebView client. */
public class PageEventsTest extends BrowserTestBase {

	/** Records what the client asks of the login. */
	static class AuthHandler extends HttpAuthHandler {
		/**
		 * Set to the username and password joined by a colon when proceed is called, and null
		 * while proceed has not been called.
		 */
		String proceeded;
		boolean cancelled;
		/**
		 * Returned from useHttpAuthUsernamePassword, so each test decides whether the client may
		 * reuse the view's stored login.
		 */
		boolean useStored;

		@Override
		public boolean useHttpAuthUsernamePassword() {
			return useStored;
		}

		@Override
		public void proceed(String username, String password) {
			proceeded = username + ":" + password;
		}

		@Override
		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Reads the client from the shadow of whichever window current() returns at the moment of the
	 * call, so after openWindow it is the new window's client.
	 */
	private static WebViewClient client() {
		return shadowOf((WebView) current()).getWebViewClient();
	}

	@Test
	public void pageStartAndFinishUpdateTheShownWindowOnly() {
		SxBrowser activity = startBrowser();
		// Two history entries give the view a page to go back to, which is what enables the back
		// button checked below.
		shadowOf((WebView) current()).pushEntryToHistory("http://a.example/");
		shadowOf((WebView) current()).pushEntryToHistory("http://b.example/");
		client().onPageStarted(current(), "http://b.example/", null);
		assertEquals("http://b.example/", current().getCurrentUrl());
		assertEquals("http://b.example/", activity.getTitle().toString());
		assertTrue(activity.findViewById(R.id.button_back).isEnabled());
		// Finishing on about:blank leaves the window with no current URL rather than that address.
		client().onPageFinished(current(), "about:blank");
		assertNull(current().getCurrentUrl());
		shadowOf((WebView) current()).getWebChromeClient().onProgressChanged(current(), 50);
		android.widget.ProgressBar bar = (android.widget.ProgressBar) activity.getWindow().getDecorView()
				.findViewById(com.android.internal.R.id.progress_horizontal);
		// The window progress runs from 0 to 10000, so 50 percent is scaled by 100 to 5000.
		assertEquals(5000, bar.getProgress());

		SxWebView first = current();
		// Opening a second window makes first a hidden window; its events below must update its
		// own URL but neither the back button nor the title.
		activity.openWindow(-1, "http://two.example/");
		shadowOf((WebView) first).getWebViewClient().onPageFinished(first, "http://elsewhere.example/");
		assertEquals("http://elsewhere.example/", first.getCurrentUrl());
		assertFalse(activity.findViewById(R.id.button_back).isEnabled());
		assertFalse("http://elsewhere.example/".equals(activity.getTitle().toString()));
		shadowOf((WebView) first).getWebChromeClient().onProgressChanged(first, 20);
		// The bar reads 10000 rather than 20 × 100 = 2000, so progress from the hidden window is
		// not shown.
		assertEquals(10000, bar.getProgress());
	}

	@Test
	public void mailtoAndMarketLinksGoToOtherApps() {
		SxBrowser activity = startBrowser();
		assertTrue(client().shouldOverrideUrlLoading(current(), "mailto:a@example.com"));
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(client().shouldOverrideUrlLoading(current(), "market://details?id=x"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
		// With activity checking on, no activity resolves the market link, so the browser shows
		// the invalid-market toast instead of starting one.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		client().shouldOverrideUrlLoading(current(), "market://details?id=x");
		assertEquals(activity.getString(R.string.msg_invalid_market), ShadowToast.getTextOfLatestToast());
		// A mailto link is still reported as handled when no app can take it, while a plain http
		// link is left to the WebView.
		assertTrue(client().shouldOverrideUrlLoading(current(), "mailto:a@example.com"));
		assertFalse(client().shouldOverrideUrlLoading(current(), "http://a.example/"));
	}

	@Test
	public void httpAuthAsksForLoginAndCancelGivesDefaultHandling() {
		startBrowser();
		AuthHandler handler = new AuthHandler();
		client().onReceivedHttpAuthRequest(current(), handler, "h.example", "realm");
		// The login dialog holds the user and password fields; pressing OK passes their text to
		// proceed.
		EditText user = (EditText) shadowOf(dialog()).getView().findViewById(R.id.text_user);
		EditText pass = (EditText) shadowOf(dialog()).getView().findViewById(R.id.text_password);
		user.setText("me");
		pass.setText("secret");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("me:secret", handler.proceeded);

		handler = new AuthHandler();
		client().onReceivedHttpAuthRequest(current(), handler, "h.example", "realm");
		// Cancelling the dialog calls cancel on the handler and never proceed.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(handler.cancelled);
		assertNull(handler.proceeded);
	}

	@Test
	public void httpAuthReusesOrPrefillsStoredCredentials() {
		SxBrowser activity = startBrowser();
		// A view whose getHttpAuthUsernamePassword returns the same pair for any host and realm.
		WebView stored = new WebView(activity) {
			@Override
			public String[] getHttpAuthUsernamePassword(String host, String realm) {
				return new String[] {"old", "pw"};
			}
		};
		AuthHandler handler = new AuthHandler();
		handler.useStored = true;
		// With useStored true the stored pair goes straight to proceed and no dialog is shown.
		client().onReceivedHttpAuthRequest(stored, handler, "h.example", "realm");
		assertEquals("old:pw", handler.proceeded);
		assertNull(ShadowAlertDialog.getLatestDialog());

		handler = new AuthHandler();
		// With useStored false the dialog still appears, its user field filled from the stored
		// pair.
		client().onReceivedHttpAuthRequest(stored, handler, "h.example", "realm");
		EditText user = (EditText) shadowOf(dialog()).getView().findViewById(R.id.text_user);
		assertEquals("old", user.getText().toString());
	}

	@Test
	public void sslErrorShowsTheReasonAndContinueProceedsAndReloads() {
		startBrowser();
		final boolean[] proceeded = {false};
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				proceeded[0] = true;
			}

			@Override
			public void cancel() {
			}
		};
		client().onReceivedSslError(current(), handler,
				new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://a.example/"));
		// The dialog message is the text for the error's reason, here SSL_EXPIRED.
		assertEquals("The certificate has expired", shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(proceeded[0]);
		// Continuing calls proceed on the handler and reloads the page exactly once.
		assertEquals(1, shadowOf((WebView) current()).getReloadInvocations());
	}

	@Test
	public void downloadsGoToAnotherApp() {
		SxBrowser activity = startBrowser();
		// The listener hands the download URL to another app as a VIEW intent instead of
		// downloading it.
		shadowOf((WebView) current()).getDownloadListener()
				.onDownloadStart("http://a.example/f.zip", "ua", null, "application/zip", 10);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://a.example/f.zip", intent.getDataString());
	}

	@Test
	public void longPressedLinkOpensInANewWindow() {
		startBrowser();
		shadowOf((WebView) current()).setHitTestResult(
				ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
		// A long press on something that is not a link is not consumed and shows no menu.
		assertFalse(shadowOf(current()).getOnLongClickListener().onLongClick(current()));
		assertNull(dialog());
		shadowOf((WebView) current()).setHitTestResult(
				ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://link.example/"));
		// the renderer hands a long press to the view's own listener
		shadowOf(current()).getOnLongClickListener().onLongClick(current());
		// For a link the menu is titled with its URL; the first item opens it in a second window,
		// which becomes the current one.
		assertEquals("http://link.example/", shadowOf(dialog()).getTitle().toString());
		pick(0);
		assertEquals(2, SxBrowser._webViewList.size());
		assertEquals("http://link.example/", current().getUrl());
	}
}
