/*
 * Tests the saved-file list. open seeds the save folder, starts the browser, and builds the list
 * screen from the intent the browser started for a result; taps then travel back through
 * returnResult, and long presses open the row's delete choice.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Opening or deleting a saved file. */
public class HtmlFileListTest extends BrowserTestBase {

	private SxBrowser browser;
	private Intent started;

	private HtmlFileList open() throws Exception {
		// Two listable files, a text file, and two folders named after b.html, one with a leading
		// dot; the tests show only a.jpg and b.html are listed, in name order.
		for (String name : new String[] {"b.html", "a.jpg", "c.txt"}) {
			new File(SxBrowser.DIR_SAVE, name).createNewFile();
		}
		new File(SxBrowser.DIR_SAVE, ".b.files").mkdir();
		new File(new File(SxBrowser.DIR_SAVE, ".b.files"), "x.png").createNewFile();
		new File(SxBrowser.DIR_SAVE, "b.files").mkdir();
		browser = startBrowser();
		browser.findViewById(R.id.button_open).performClick();
		started = shadowOf(browser).getNextStartedActivityForResult().intent;
		HtmlFileList list = Robolectric.buildActivity(HtmlFileList.class, started).setup().get();
		idle();
		return list;
	}

	@Test
	public void savedFilesAreListedInNameOrderAndATapLoadsTheFile() throws Exception {
		HtmlFileList files = open();
		ListView list = files.getListView();
		assertEquals(2, list.getCount());
		assertEquals("a.jpg", list.getItemAtPosition(0));
		assertEquals("b.html", list.getItemAtPosition(1));
		shadowOf(list).performItemClick(1);
		returnResult(browser, started, files);
		// A tapped HTML file loads directly as a file: URL under the save folder.
		assertEquals("file://" + SxBrowser.DIR_SAVE + "/b.html", current().getUrl());
	}

	@Test
	public void aJpegIsShownThroughItsWrapperPage() throws Exception {
		HtmlFileList files = open();
		shadowOf(files.getListView()).performItemClick(0);
		returnResult(browser, started, files);
		// A JPEG is not loaded directly: a page named after it with .html added is written to the
		// tmp folder and the window loads that page, whose img tag points at the saved JPEG.
		File wrapper = new File(SxBrowser.DIR_TMP, "a.jpg.html");
		assertEquals("file://" + wrapper.getPath(), current().getUrl());
		String html = new String(java.nio.file.Files.readAllBytes(wrapper.toPath()), "UTF-8");
		assertTrue(html.contains("<img src=\"file://" + SxBrowser.DIR_SAVE + "/a.jpg\""));

		// a JPEG in another folder is shown from that folder
		current().loadUrl("file:///sdcard/DCIM/b.jpg");
		html = new String(java.nio.file.Files.readAllBytes(new File(SxBrowser.DIR_TMP, "b.jpg.html").toPath()), "UTF-8");
		assertTrue(html.contains("<img src=\"file:///sdcard/DCIM/b.jpg\""));
	}

	@Test
	public void deleteRemovesTheFileItsFoldersAndItsRow() throws Exception {
		HtmlFileList files = open();
		longPressRow(files.getListView(), "b.html");
		// Item 0 deletes the file together with both companion folders, and its row leaves the
		// list.
		pick(0);
		assertFalse(new File(SxBrowser.DIR_SAVE, "b.html").exists());
		assertFalse(new File(SxBrowser.DIR_SAVE, ".b.files").exists());
		assertFalse(new File(SxBrowser.DIR_SAVE, "b.files").exists());
		assertEquals(1, files.getListView().getCount());

		longPressRow(files.getListView(), "a.jpg");
		pick(1);
		// Choosing item 1 leaves the file on disk.
		assertTrue(new File(SxBrowser.DIR_SAVE, "a.jpg").exists());

		files.findViewById(R.id.button_cancel).performClick();
		assertTrue(files.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(files).getResultCode());
	}
}
