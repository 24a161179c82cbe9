/*
 * Starts the browser activity in Robolectric as the system would, from the launcher or, when the
 * url system property is set, with a VIEW intent for it, and saves a PNG of its window. The
 * bookmarks provider is registered first under the browser authority so queries the activity makes
 * there are answered. Native graphics mode makes the drawing produce real pixels.
 */
package jp.co.weltatia.android.sxbrowser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import systembrowser.BookmarksProvider;

/**
 * Starts SxBrowser as Android does: the host's part only. Run with
 * {@code mvn test -Dtest=SxBrowserLauncher [-Durl=...]}; writes target/sxbrowser.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SxBrowserLauncher {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(BookmarksProvider.class, "browser");
		String url = System.getProperty("url");
		Intent intent = url == null
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ActivityController<SxBrowser> controller =
				Robolectric.buildActivity(SxBrowser.class, intent).setup().visible();
		SxBrowser activity = controller.get();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/sxbrowser.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Screenshot: " + png.getAbsolutePath());
		// The loaded URL is read from the window at _webViewIndex in the static window list.
		System.out.println("Loaded URL: " + SxBrowser._webViewList.get(SxBrowser._webViewIndex).getUrl());
	}
}
