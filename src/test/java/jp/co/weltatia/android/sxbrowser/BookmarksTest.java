/*
 * Drives the bookmark features through the UI. The browser opens the list screen for a result;
 * each test builds that screen from the intent the browser started, works its dialogs through the
 * shared helpers, then checks the list, the bookmark store and the app's own database. Results go
 * back through returnResult, which is what makes a chosen bookmark load. Bookmarks live in the
 * store reached through BookmarkUtils, while folders and the bookmark-to-folder link rows live in
 * the folder and bookmark tables that count reads.
 */
package jp.co.weltatia.android.sxbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import jp.co.weltatia.android.sxbrowser.db.DBOpenHelper;
import jp.co.weltatia.android.sxbrowser.fav.FavItem;
import jp.co.weltatia.android.sxbrowser.fav.FavoritesList;
import jp.co.weltatia.android.sxbrowser.utils.BookmarkUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding a bookmark, and the bookmark list with folders. */
public class BookmarksTest extends BrowserTestBase {

	private SxBrowser browser;
	private Intent started;

	private FavoritesList openList() {
		browser.findViewById(R.id.button_fav).performClick();
		// Keeping the very intent the browser sent lets returnResult deliver the list's answer as
		// the reply to that request.
		started = shadowOf(browser).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FavoritesList.class, started).setup().get();
	}

	private static ListView list(FavoritesList fav) {
		// Drains the looper first, so list refreshes queued by earlier dialog actions are in place
		// before the list is read.
		idle();
		return fav.getListView();
	}

	private static String row(FavoritesList fav, int position) {
		return ((FavItem) list(fav).getItemAtPosition(position)).getTitle();
	}

	/** Long-presses the row and picks a context menu item by its text. */
	private static void context(FavoritesList fav, String rowText, int itemText) {
		longPressRow(list(fav), rowText);
		ListView menu = dialog().getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Menu items are matched by label, not position, so the helper works whatever the
			// menu's order for that row; with no match the test fails.
			if (fav.getString(itemText).equals(menu.getItemAtPosition(i).toString())) {
				pick(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + fav.getString(itemText));
	}

	private static void typeAndOk(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private int count(String sql) {
		// Opens the app's database directly to count folder and link rows that the list does not
		// show; cursor and database are closed before returning.
		SQLiteDatabase db = new DBOpenHelper(browser).getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		db.close();
		return n;
	}

	private int bookmarks() {
		Cursor cursor = BookmarkUtils.getAllBookmark(browser);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	private void start() {
		browser = startBrowser();
		BookmarkUtils.add(browser, "Alpha", "http://alpha.example/");
		BookmarkUtils.add(browser, "Beta", "http://beta.example/");
	}

	@Test
	public void addBookmarkDialogStoresPrefilledValuesAndToasts() {
		browser = startBrowser();
		shadowOf(browser).clickMenuItem(Menu.FIRST);
		EditText title = (EditText) shadowOf(dialog()).getView().findViewById(R.id.text_title);
		EditText url = (EditText) shadowOf(dialog()).getView().findViewById(R.id.text_url);
		// The dialog is filled from the current window, which is still on the default home URL.
		assertEquals("http://www.google.com/", url.getText().toString());
		assertEquals(current().getTitle(), title.getText().toString());
		title.setText("Search");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(browser.getString(R.string.add_bookmark_done), ShadowToast.getTextOfLatestToast());
		Cursor cursor = BookmarkUtils.getAllBookmark(browser);
		assertTrue(cursor.moveToFirst());
		assertEquals("Search", BookmarkUtils.getTitle(cursor));
		assertEquals("http://www.google.com/", BookmarkUtils.getUrl(cursor));
		cursor.close();
	}

	@Test
	public void emptyBookmarkFieldsShowAnErrorAndReopenAndFilePagesOfferNoDialog() {
		browser = startBrowser();
		browser.findViewById(R.id.button_fav).performLongClick();
		((EditText) shadowOf(dialog()).getView().findViewById(R.id.text_url)).setText(" ");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(browser.getString(R.string.msg_empty), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(browser.getString(R.string.add_bookmark), shadowOf(dialog()).getTitle().toString());
		assertEquals(0, bookmarks());

		int shown = ShadowDialog.getShownDialogs().size();
		// For a file: URL the add-bookmark item opens no dialog, shown by the count of shown
		// dialogs staying the same.
		current().setCurrentUrl("file:///sdcard/SxBrowser/a.html");
		shadowOf(browser).clickMenuItem(Menu.FIRST);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void rootListsFoldersFirstAndATappedBookmarkLoads() {
		start();
		FavoritesList fav = openList();
		fav.findViewById(R.id.button_add_folder).performClick();
		typeAndOk("Folder");
		// The folder plus the two bookmarks, with the folder sorted first.
		assertEquals(3, list(fav).getCount());
		assertEquals("Folder", row(fav, 0));
		assertTrue(((FavItem) list(fav).getItemAtPosition(0)).isFolder());

		shadowOf(list(fav)).performItemClick(shadowOf(list(fav)).findIndexOfItemContainingText("Beta"));
		// The result reaches the browser, which loads Beta in the current window, so there is
		// still only one window.
		returnResult(browser, started, fav);
		assertEquals("http://beta.example/", current().getUrl());
		assertEquals(1, SxBrowser._webViewList.size());
	}

	@Test
	public void contextOpenInNewWindowOpensTheBookmarkInANewWindow() {
		start();
		FavoritesList fav = openList();
		context(fav, "Alpha", R.string.msg_open_new_window);
		returnResult(browser, started, fav);
		assertEquals(2, SxBrowser._webViewList.size());
		assertEquals("http://alpha.example/", current().getUrl());
	}

	@Test
	public void renameRejectsEmptyNamesAndDeleteRemovesTheBookmark() {
		start();
		FavoritesList fav = openList();
		context(fav, "Alpha", R.string.button_rename);
		// A whitespace-only name is rejected like an empty one; OK on the error reopens the rename
		// dialog, which then takes Gamma.
		typeAndOk("  ");
		assertEquals(fav.getString(R.string.msg_empty), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		typeAndOk("Gamma");
		assertTrue(shadowOf(list(fav)).findIndexOfItemContainingText("Gamma") >= 0);

		// Deleting a root bookmark removes it from the store as well, leaving only Beta.
		context(fav, "Gamma", R.string.button_delete);
		assertEquals(1, bookmarks());
		assertEquals(1, list(fav).getCount());
	}

	@Test
	public void addFolderRejectsAnEmptyName() {
		start();
		FavoritesList fav = openList();
		fav.findViewById(R.id.button_add_folder).performClick();
		typeAndOk("");
		assertEquals(fav.getString(R.string.msg_empty_foldername), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(fav.getString(R.string.msg_input_foldername), shadowOf(dialog()).getMessage().toString());
		// A rejected name writes no folder row; after the error the folder-name prompt appears
		// again.
		assertEquals(0, count("select count(*) from folder"));
	}

	@Test
	public void moveToAFolderAndBackToTheRoot() {
		start();
		FavoritesList fav = openList();
		fav.findViewById(R.id.button_add_folder).performClick();
		typeAndOk("Folder");
		context(fav, "Alpha", R.string.button_move_folder);
		// Confirming before any folder is picked shows a warning; dismissing it returns to the
		// chooser, where item 0 is the new folder.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(fav.getString(R.string.msg_move_folder_warn), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		pick(0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, list(fav).getCount());
		assertTrue(shadowOf(list(fav)).findIndexOfItemContainingText("Alpha") < 0);

		// Opening the folder puts the move-up entry at row 0, hides the add-folder button and
		// lists Alpha as the only bookmark.
		shadowOf(list(fav)).performItemClick(0);
		assertEquals(fav.getString(R.string.msg_move_up), row(fav, 0));
		assertEquals("Alpha", row(fav, 1));
		assertEquals(2, list(fav).getCount());
		assertEquals(View.GONE, fav.findViewById(R.id.button_add_folder).getVisibility());

		context(fav, "Alpha", R.string.button_move_folder);
		// Inside a folder the move chooser starts with a move-up item that sends the bookmark back
		// to the root.
		assertEquals(fav.getString(R.string.msg_move_folder_up), dialog().getListView().getItemAtPosition(0));
		pick(0);
		press(DialogInterface.BUTTON_POSITIVE);
		// Only the move-up row remains; tapping it returns to the root with Folder, Alpha and Beta
		// again, and no link row is left.
		assertEquals(1, list(fav).getCount());
		shadowOf(list(fav)).performItemClick(0);
		assertEquals(3, list(fav).getCount());
		assertEquals(0, count("select count(*) from bookmark"));
	}

	/** Alpha moved into a new folder "Folder"; Beta stays at the root. */
	private FavoritesList alphaInAFolder() {
		start();
		FavoritesList fav = openList();
		fav.findViewById(R.id.button_add_folder).performClick();
		typeAndOk("Folder");
		context(fav, "Alpha", R.string.button_move_folder);
		pick(0);
		press(DialogInterface.BUTTON_POSITIVE);
		return fav;
	}

	@Test
	public void deletingAFolderDeletesItsBookmarksAndRelationRows() {
		FavoritesList fav = alphaInAFolder();

		context(fav, "Folder", R.string.button_delete);
		assertEquals(fav.getString(R.string.msg_delete_folder_confirm), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, bookmarks());
		assertEquals(1, list(fav).getCount());
		assertEquals("Beta", row(fav, 0));
		assertEquals(0, count("select count(*) from bookmark"));
		assertEquals(0, count("select count(*) from folder"));
	}

	@Test
	public void relationRowsOfBookmarksDeletedElsewhereAreDropped() {
		FavoritesList fav = alphaInAFolder();
		assertEquals(1, count("select count(*) from bookmark"));

		// Alpha is removed from the store directly, so its link row is left pointing at a bookmark
		// that no longer exists.
		Cursor cursor = BookmarkUtils.getAllBookmark(browser);
		while (cursor.moveToNext()) {
			if ("Alpha".equals(BookmarkUtils.getTitle(cursor))) {
				BookmarkUtils.delete(browser, BookmarkUtils.getId(cursor));
			}
		}
		cursor.close();
		// Opening the folder drops the stale link row: only the move-up row is listed and the link
		// table is empty.
		shadowOf(list(fav)).performItemClick(0);
		assertEquals(1, list(fav).getCount());
		assertEquals(0, count("select count(*) from bookmark"));
	}

	@Test
	public void registerAsHomePageWritesTheChosenSlot() {
		start();
		FavoritesList fav = openList();
		context(fav, "Beta", R.string.menu_reg_home);
		// Six slots: item 2 fills the first sub home URL and leaves the main home URL alone, while
		// item 0 replaces the main one.
		assertEquals(6, dialog().getListView().getCount());
		pick(2);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://beta.example/", Setting.getHomeUrlSub(fav).get(0));
		assertEquals("http://www.google.com/", Setting.getHomeUrl(fav));

		context(fav, "Beta", R.string.menu_reg_home);
		pick(0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://beta.example/", Setting.getHomeUrl(fav));
	}

	@Test
	public void cancelButtonReturnsNothing() {
		start();
		FavoritesList fav = openList();
		// Cancel ends the list with RESULT_CANCELED and no data, so the browser has nothing to
		// load.
		fav.findViewById(R.id.button_cancel).performClick();
		assertTrue(fav.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fav).getResultCode());
		assertNull(shadowOf(fav).getResultIntent());
	}
}
