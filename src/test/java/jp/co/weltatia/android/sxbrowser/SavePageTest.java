/*
 * Exercises the page-save menu against a local HTTP server: saving HTML with its fetched
 * resources, saving other bodies as plain files, failures, a login retry, file-name checks and the
 * two screen captures. Each page handler records the request's User-Agent and Cookie headers and
 * then blocks on the release latch, so save can count the notification shown while the request is
 * still open before letting it finish. A new server is started on a free port before each test and
 * stopped after it, and base holds its root URL for building page addresses.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Picture;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saving the page as HTML or as an image; pages come from a server on 127.0.0.1. */
public class SavePageTest extends BrowserTestBase {

	private HttpServer server;
	private String base;
	/**
	 * Keyed by request path for the User-Agent and by path plus " cookie" for the Cookie header; a
	 * later request to the same path overwrites the earlier values.
	 */
	private final Map<String, String> requestHeaders = new HashMap<String, String>();
	/**
	 * Starts at one, so every handler waits until save counts it down; after that it stays open
	 * and later requests answer at once, and a handler that is never released gives up after 10
	 * seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	/**
	 * Registers a handler that answers every request under path with the given status, content
	 * type and body.
	 */
	private void serve(String path, final int status, final String type, final byte[] body) {
		server.createContext(path, exchange -> {
			requestHeaders.put(path, exchange.getRequestHeaders().getFirst("User-Agent"));
			requestHeaders.put(path + " cookie", exchange.getRequestHeaders().getFirst("Cookie"));
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// go on
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			// A length of -1 tells the server there is no body, as for the empty 401 page;
			// otherwise exactly body.length bytes are sent.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Saves the current page as HTML under the name typed, and waits for the toast. */
	private String save(SxBrowser activity, String name) throws Exception {
		// Opens the save menu, picks its first item, the HTML save, and types the name into the
		// dialog's text field.
		activity.findViewById(R.id.button_save).performClick();
		pick(0);
		((EditText) shadowOf(dialog()).getView()).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
		NotificationManager notifications =
				(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Counted before release, while the server still holds the request, so exactly one
		// notification must show during the save.
		int shownWhileSaving = shadowOf(notifications).size();
		release.countDown();
		// Polls up to 200 × 50 ms, about 10 seconds, for the toast that ends the save; a test that
		// saves twice must reset the toasts first, or the old toast ends this wait at once.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
		}
		// A short extra wait before checking that the save notification has been removed.
		Thread.sleep(100);
		assertEquals(1, shownWhileSaving);
		assertEquals(0, shadowOf(notifications).size());
		return ShadowToast.getTextOfLatestToast();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void pageIsSavedAsUtf8WithItsResourcesAndRewrittenLinks() throws Exception {
		String page = "<html><head>\n"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=Shift_JIS\">\n"
				+ "<link rel=\"stylesheet\" href=\"css/style.css\">\n"
				+ "<script src=\"" + base + "/abs/app.js\"></script>\n"
				+ "</head><body>\u65e5\u672c\u8a9e\n"
				+ "<img src=\"/root/logo.png\">\n"
				+ "<img src=\"missing.png\">\n"
				+ "<img src=\"img/pic.gif\">\n"
				+ "<a href=\"next.html\">next</a> <a href=\"http://other.example/\">o</a>\n"
				+ "<form action=\"post.cgi\"></form>\n"
				+ "</body></html>\n";
		// The page is encoded in Shift_JIS and says so in its meta tag, so the saver must decode
		// it with that charset to keep the non-ASCII text.
		serve("/dir/page.html", 200, "text/html", page.getBytes(Charset.forName("Shift_JIS")));
		serve("/dir/css/style.css", 200, "text/css", "body { background: url(bg.png); }\n".getBytes("UTF-8"));
		serve("/dir/css/bg.png", 200, "image/png", new byte[] {1, 2});
		serve("/abs/app.js", 200, "text/javascript", "var a;".getBytes("UTF-8"));
		serve("/root/logo.png", 200, "image/png", new byte[] {3});
		serve("/dir/missing.png", 404, "text/plain", "no".getBytes("UTF-8"));
		serve("/dir/img/pic.gif", 200, "image/gif", new byte[] {4});

		SxBrowser activity = startBrowser();
		current().loadUrl(base + "/dir/page.html");
		// The cookie stored for the page URL must be sent with the save's request, as checked
		// below.
		android.webkit.CookieManager.getInstance().setCookie(base + "/dir/page.html", "k=v");
		assertEquals(activity.getString(R.string.msg_save_success), save(activity, "page"));

		assertEquals(current().getSettings().getUserAgentString(), requestHeaders.get("/dir/page.html"));
		assertEquals("k=v", requestHeaders.get("/dir/page.html cookie"));
		// Resources go into a hidden folder named with a dot, the file name and .files, each under
		// its bare file name.
		File files = new File(SxBrowser.DIR_SAVE, ".page.files");
		String html = read(new File(SxBrowser.DIR_SAVE, "page.html"));
		assertTrue(html.contains("\u65e5\u672c\u8a9e"));
		assertTrue(html.contains("charset=utf-8"));
		assertFalse(html.contains("Shift_JIS"));
		for (String name : new String[] {"style.css", "app.js", "logo.png", "pic.gif", "bg.png"}) {
			assertTrue(name, new File(files, name).exists());
			assertTrue(name, html.contains("\"file://" + new File(files, name).getAbsolutePath() + "\"")
					|| name.equals("bg.png"));
		}
		// The stylesheet is stored unchanged, so its url(bg.png) is not rewritten even though
		// bg.png is fetched relative to the stylesheet's folder.
		assertEquals("body { background: url(bg.png); }\n", read(new File(files, "style.css")));
		// The 404 image keeps its original attribute and no file is written for it.
		assertTrue(html.contains("src=\"missing.png\""));
		assertFalse(new File(files, "missing.png").exists());
		// Relative links and form actions are made absolute against the page's folder, while an
		// absolute link to another host is left as it was.
		assertTrue(html.contains("href=\"" + base + "/dir/next.html\""));
		assertTrue(html.contains("href=\"http://other.example/\""));
		assertTrue(html.contains("action=\"" + base + "/dir/post.cgi\""));
	}

	@Test
	public void charsetOnlyInTheHeaderIsUsedWhateverItsCase() throws Exception {
		String page = "<html><head><title>Login</title></head><body>ID: <input name=\"id\"> "
				+ "<b>\u30ed\u30b0\u30a4\u30f3</b></body></html>";
		// The charset comes only from the Content-Type header; the page has no meta tag.
		serve("/login.html", 200, "text/html; charset=Shift_JIS", page.getBytes(Charset.forName("Shift_JIS")));
		SxBrowser activity = startBrowser();
		current().loadUrl(base + "/login.html");
		assertEquals(activity.getString(R.string.msg_save_success), save(activity, "login"));
		assertTrue(read(new File(SxBrowser.DIR_SAVE, "login.html")).contains("<b>\u30ed\u30b0\u30a4\u30f3</b>"));
	}

	@Test
	public void charsetWrittenInCapitalsIsRewrittenToUtf8() throws Exception {
		String page = "<html><head><meta charset=SHIFT_JIS></head><body>\u65e5\u672c\u8a9e</body></html>";
		serve("/caps.html", 200, "text/html", page.getBytes(Charset.forName("Shift_JIS")));
		SxBrowser activity = startBrowser();
		current().loadUrl(base + "/caps.html");
		assertEquals(activity.getString(R.string.msg_save_success), save(activity, "caps"));
		// The meta charset written in capitals is replaced in place by utf-8, with the markup
		// around it unchanged.
		assertTrue(read(new File(SxBrowser.DIR_SAVE, "caps.html")).contains(
				"<meta charset=utf-8></head><body>\u65e5\u672c\u8a9e<"));
	}

	@Test
	public void jpegUrlIsSavedAsAJpegFile() throws Exception {
		serve("/photo.jpg", 200, "image/jpeg", new byte[] {9, 8, 7});
		SxBrowser activity = startBrowser();
		current().loadUrl(base + "/photo.jpg");
		assertEquals(activity.getString(R.string.msg_save_success), save(activity, "photo"));
		// A non-HTML body is written as raw bytes, 3 in and 3 out, under the typed name with a
		// .jpg extension.
		assertEquals(3, new File(SxBrowser.DIR_SAVE, "photo.jpg").length());
	}

	@Test
	public void failingPageAndUnauthorisedPageToastFailure() throws Exception {
		serve("/dir/page.html", 500, "text/html", "err".getBytes("UTF-8"));
		serve("/auth.html", 401, "text/html", new byte[0]);
		SxBrowser activity = startBrowser();
		current().loadUrl(base + "/dir/page.html");
		assertEquals(activity.getString(R.string.msg_save_fail), save(activity, "bad"));
		// A 500 answer gives the failure toast and leaves no HTML file behind.
		assertFalse(new File(SxBrowser.DIR_SAVE, "bad.html").exists());

		// Cleared so the next save waits for its own toast and not this one.
		ShadowToast.reset();
		current().loadUrl(base + "/auth.html");
		assertEquals(activity.getString(R.string.msg_save_fail), save(activity, "auth"));
	}

	@Test
	public void unauthorisedPageIsRetriedWithTheStoredCredentials() throws Exception {
		server.createContext("/secret.html", exchange -> {
			byte[] body = "<html>secret</html>\n".getBytes("UTF-8");
			int status = 200;
			// Without the expected Authorization header the handler answers 401 naming the realm
			// Site, which is the realm the custom view below holds credentials for.
			if (!"Basic bWU6cHc=".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Site\"");
				status = 401;
			}
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// go on
			}
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		SxBrowser activity = startBrowser();
		// A second window with stored credentials only for realm Site; openWindow(1, null) shows
		// it, so the save uses its URL and its login.
		SxBrowser._webViewList.add(new SxWebView(activity, base + "/secret.html") {
			@Override
			public String[] getHttpAuthUsernamePassword(String host, String realm) {
				return "Site".equals(realm) ? new String[] {"me", "pw"} : null;
			}
		});
		activity.openWindow(1, null);
		// Success means the saver retried after the 401 with the stored pair and received the 200
		// body.
		assertEquals(activity.getString(R.string.msg_save_success), save(activity, "secret"));
		assertTrue(read(new File(SxBrowser.DIR_SAVE, "secret.html")).contains("<html>secret</html>"));
	}

	@Test
	public void emptyFileNameShowsAnErrorAndReopens() {
		SxBrowser activity = startBrowser();
		activity.findViewById(R.id.button_save).performClick();
		pick(0);
		((EditText) shadowOf(dialog()).getView()).setText(" ");
		press(DialogInterface.BUTTON_POSITIVE);
		// A blank name, here a single space, brings up the empty-name error, and confirming that
		// reopens the name prompt.
		assertEquals(activity.getString(R.string.msg_empty_filename), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.msg_input_filename), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void visibleAreaIsSavedAsAJpegNamedFromTitleAndTime() throws Exception {
		SxBrowser activity = startBrowser();
		current().loadUrl("http://shot.example/index.html");
		// the host's WebView leaves its frame to the renderer: size the page as the renderer would
		org.robolectric.util.ReflectionHelpers.setField(current(), "mRight", 320);
		org.robolectric.util.ReflectionHelpers.setField(current(), "mBottom", 400);
		activity.findViewById(R.id.button_save).performClick();
		// The third menu item captures the visible area at once, writing one JPEG without any
		// server request.
		pick(2);
		File[] saved = SxBrowser.DIR_SAVE.listFiles((dir, name) -> name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		// The name is the page title with its colon and slashes replaced by the escaped characters
		// in the pattern, then an underscore and 14 digits of time.
		assertTrue(saved[0].getName(), saved[0].getName().matches(
				"http\uff1a\uff0f\uff0fshot\\.example\uff0findex\\.html_\\d{14}\\.jpg"));
		// The toast begins with the success message and may carry more text after it.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.msg_save_success)));
	}

	@Test
	public void fullCaptureShowsProgressWhileTheRendererCaptures() {
		SxBrowser activity = startBrowser();
		activity.findViewById(R.id.button_save).performClick();
		// The second menu item, the full capture, shows a progress dialog while it runs.
		pick(1);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
	}

	@Test
	public void fullCaptureReadsThePageOnTheUiThreadAndFailsOnAnEmptyPicture() throws Exception {
		SxBrowser activity = startBrowser();
		final Looper[] readOn = new Looper[1];
		// A window whose capturePicture records the looper it runs on and returns an empty
		// picture.
		SxBrowser._webViewList.add(new SxWebView(activity, "http://empty.example/") {
			@Override
			public Picture capturePicture() {
				readOn[0] = Looper.myLooper();
				return new Picture();
			}
		});
		activity.openWindow(1, null);
		activity.findViewById(R.id.button_save).performClick();
		pick(1);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waits up to 200 rounds of 50 ms, running posted main-thread work each round, until the
		// progress dialog closes.
		for (int i = 0; i < 200 && progress.isShowing(); i++) {
			Thread.sleep(50);
			idle();
		}
		// The picture must be read on the main looper, and an empty picture ends in the failure
		// toast.
		assertEquals(Looper.getMainLooper(), readOn[0]);
		assertEquals(activity.getString(R.string.msg_save_fail), ShadowToast.getTextOfLatestToast());
	}
}
