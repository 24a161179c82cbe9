/*
 * Shows saved bookmarks and user folders as a two-level list and returns the chosen URL to the
 * caller as the activity result. Bookmarks come from BookmarkUtils, while folders and
 * bookmark-to-folder links come from a local SQLite database opened through the static
 * DBOpenHelper. initializeBookmark rebuilds the rows for _currentFolderId and sets a new adapter,
 * and every rename, add, move or delete writes its change first and then calls it again. A context
 * menu action stores the pressed row in _selectedContextMenuItem, and the dialogs read that field
 * later, when the user confirms.
 */
package jp.co.weltatia.android.sxbrowser.fav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltatia.android.sxbrowser.R;
import jp.co.weltatia.android.sxbrowser.Setting;
import jp.co.weltatia.android.sxbrowser.db.BookmarkDAO;
import jp.co.weltatia.android.sxbrowser.db.DBOpenHelper;
import jp.co.weltatia.android.sxbrowser.db.FolderDAO;
import jp.co.weltatia.android.sxbrowser.utils.AdUtils;
import jp.co.weltatia.android.sxbrowser.utils.BookmarkUtils;

/**
 * リストアイテム Activity
 */
public class FavoritesList extends ListActivity {

	/**
	 * インテントキー URL
	 */
	public static final String INTENT_URL = "url";
	/**
	 * インテントキー 新規ウインドウで開く
	 */
	public static final String INTENT_NEW_WINDOW = "NewWindow";

	/**
	 * Marks the top level. It is also the id of the move-up row and the move target that means
	 * "belongs to no folder".
	 */
	private static final long ROOT_FOLDER_ID = -1;

	/**
	 * Decoded in initialize and shared by every folder row and by the move-up row.
	 */
	private static Bitmap _folderIcon = null;
	/**
	 * onPause closes and nulls this helper, and onResume recreates it only when it is null, so the
	 * one made in initialize is not replaced on the first resume.
	 */
	private static DBOpenHelper _dbHelper = null;
	/**
	 * Rows in adapter order. Click and context menu positions index straight into it, so it is
	 * only replaced together with a new adapter.
	 */
	private List<FavItem> _itemList = null;
	private long _currentFolderId = ROOT_FOLDER_ID;
	/**
	 * Set when a context menu item is chosen and read by the dialog callbacks after that call
	 * returns. initializeBookmark clears it because row positions change on a rebuild.
	 */
	private FavItem _selectedContextMenuItem = null;
	private Button _addFolderButton = null;
	/**
	 * Shared by the move-target and homepage dialogs; -1 means no choice has been made yet.
	 */
	private int _selectedIndex = -1;

	/** メニューIDを示す定数 Cancel */
	private static final int ITEM_ID_CANCEL = Menu.FIRST;
	/** メニューIDを示す定数 Delete */
	private static final int ITEM_ID_DELETE = Menu.FIRST + 1;
	/** メニューIDを示す定数 MoveFolder */
	private static final int ITEM_ID_MOVE_FOLDER = Menu.FIRST + 2;
	/** メニューIDを示す定数 Rename */
	private static final int ITEM_ID_RENAME = Menu.FIRST + 3;
	/** メニューIDを示す定数 Regist to Home */
	private static final int ITEM_ID_REG_HOME = Menu.FIRST + 4;
	/** メニューIDを示す定数 Open New Window */
	private static final int ITEM_ID_NEW_WINDOW = Menu.FIRST + 5;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 画面の回転を設定から設定
		setRequestedOrientation(Setting.getOrientation(this));
		// フルスクリーンを設定から設定
		if (Setting.isFullScreen(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.fav_list);
		AdUtils.init(this);
		// Must follow setContentView, because initialize looks up the buttons by id in that
		// layout.
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_dbHelper == null) {
			// onPauseで解放されている場合は再生成する
			_dbHelper = new DBOpenHelper(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Non-null here because initialize or onResume has set it earlier in the lifecycle.
		_dbHelper.close();
		_dbHelper = null;
	}

	/**
	 * 初期化処理
	 */
	private void initialize() {
		_folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.folder);
		_dbHelper = new DBOpenHelper(this);
		registerForContextMenu(getListView());

		_addFolderButton = (Button)findViewById(R.id.button_add_folder);
		_addFolderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddFolderDialog();
			}
		});

		final Button cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED with no intent, so the caller gets no URL.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		initializeBookmark();
	}

	/**
	 * フォルダ、ブックマークの取得処理
	 */
	private void initializeBookmark() {
		// Any earlier selection refers to positions in the old list.
		_selectedContextMenuItem = null;
		_itemList = new ArrayList<FavItem>();

		Cursor cursor = null;
		Cursor folderCursor = null;
		Cursor bookmarkCursor = null;

		// Every bookmark is read, and each branch below filters this cursor.
		cursor = BookmarkUtils.getAllBookmark(this);

		// One database handle serves the whole rebuild and is closed in the finally block.
		SQLiteDatabase db = _dbHelper.getReadableDatabase();
		try {
			// At root, all folders come first, then only bookmarks that are in no folder. For
			// example, folders A and B with bookmarks 1, 2 and 3, where 2 is in A, give rows A, B,
			// 1, 3.
			if (_currentFolderId == ROOT_FOLDER_ID) {
				// ルート階層の処理
				_addFolderButton.setVisibility(View.VISIBLE);

				// フォルダーを追加
				folderCursor = FolderDAO.getFolder(db);
				for (int i = 0; i < folderCursor.getCount(); i++) {
					folderCursor.moveToPosition(i);
					_itemList.add(new FavItem(folderCursor.getLong(0), folderCursor.getString(1), _folderIcon));
				}

				// ブックマークを追加
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					// フォルダに登録済みのものは対象外
					long id = BookmarkUtils.getId(cursor);
					// Opened once per bookmark and closed in its own finally, so a failing lookup
					// does not leak it.
					Cursor rootCheckCursor = null;
					try {
						rootCheckCursor = BookmarkDAO.getBookMark(db, id);
						// No link row for this id means the bookmark is in no folder, so it
						// belongs at root.
						if (rootCheckCursor.getCount() == 0) {
							_itemList.add(convPublicBookmark(cursor));
						}
					} finally {
						if (rootCheckCursor != null) {
							rootCheckCursor.close();
						}
					}
				}
			} else {
				// フォルダ子階層の処理
				_addFolderButton.setVisibility(View.GONE);

				// ルートへの戻り項目を追加
				String moveUpTitle = getResources().getString(R.string.msg_move_up);
				// The first row inside a folder is a folder-type item with the root id. Its
				// context menu gets no items, and it leads back up when clicked.
				_itemList.add(new FavItem(ROOT_FOLDER_ID, moveUpTitle, _folderIcon));

				// Link rows for this folder, with the bookmark id in column 0.
				bookmarkCursor = BookmarkDAO.getChildBookMark(db, _currentFolderId);

				// ID配列を作成
				List<Long> idList = new ArrayList<Long>();
				for (int i = 0; i < bookmarkCursor.getCount(); i++) {
					bookmarkCursor.moveToPosition(i);
					idList.add(bookmarkCursor.getLong(0));
				}

				// 子階層のブックマークを検索して、一欄表示とアイデを対象から取り除く
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					long bookmarkId = BookmarkUtils.getId(cursor);
					// Bookmarks keep the order of the full bookmark cursor, not the order of the
					// link rows.
					if (idList.contains(bookmarkId)) {
						_itemList.add(convPublicBookmark(cursor));
						// Boxing to Long selects remove(Object), which removes by value rather
						// than by index. For example, links {5, 7, 9} where only 5 and 9 still
						// exist give the rows up, 5, 9 and leave 7 in idList.
						idList.remove(new Long(bookmarkId));
					}
				}
				// 既に削除されている関係項目を削除
				for (Long delId : idList) {
					// Ids left over are link rows whose bookmark no longer exists, so those rows
					// are deleted.
					BookmarkDAO.delete(db, delId);
				}
			}
		} finally {
			if (folderCursor != null) {
				folderCursor.close();
			}
			if (bookmarkCursor != null) {
				bookmarkCursor.close();
			}
			if (cursor != null) {
				cursor.close();
			}
			// A failure on close is only logged, so the adapter below is still set.
			try {
				db.close();
			} catch (SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}

		setListAdapter(new FavListAdapter(this, R.layout.fav_item, _itemList));
	}

	/**
	 * ブックマークのカーソルをFavItemに変更する
	 *
	 * @param cursor ブックマークのカーソル
	 * @return FavItem
	 */
	private FavItem convPublicBookmark(Cursor cursor) {
		// Reads the row the cursor is already moved to, so callers must position it first.
		long id = BookmarkUtils.getId(cursor);
		String url = BookmarkUtils.getUrl(cursor);
		String title = BookmarkUtils.getTitle(cursor);
		Bitmap favicon = BookmarkUtils.getFavicon(cursor);

		return new FavItem(id, title, url, favicon);
	}

	/**
	 * クリックアイテム処理
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FavItem item = _itemList.get(position);
		// For a folder, the id argument from the list view becomes the new level and the list is
		// rebuilt in place. For a bookmark, its URL is returned to the caller and the activity
		// finishes.
		if (item.isFolder()) {
			// フォルダの場合
			_currentFolderId = id;
			initializeBookmark();

		} else {
			// ブックマークをクリックした場合
			Intent intent = new Intent();
			intent.putExtra(INTENT_URL, item.getUrl());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * コンテキストメニュー作成処理
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// 再取得
		FavItem item = _itemList.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		// Every bookmark and every real folder gets a menu. Only the move-up row, a folder with
		// the root id, gets no items.
		if (!item.isFolder() || item.getId() != ROOT_FOLDER_ID) {
			menu.add(0, ITEM_ID_DELETE, 0, R.string.button_delete);
			menu.add(0, ITEM_ID_RENAME, 0, R.string.button_rename);

			// Folders get only Delete, Rename and Cancel.
			if (!item.isFolder()) {
				// ブックマークの場合のみフォルダ移動可
				menu.add(0, ITEM_ID_MOVE_FOLDER, 0, R.string.button_move_folder);
				// ホームページ登録可
				menu.add(0, ITEM_ID_REG_HOME, 0, R.string.menu_reg_home);
				// 新しく開く
				menu.add(0, ITEM_ID_NEW_WINDOW, 0, R.string.msg_open_new_window);
			}
			// Cancel has no case in onContextItemSelected, so choosing it only closes the menu.
			menu.add(0, ITEM_ID_CANCEL, 0, R.string.button_cancel);
		}
	}

	/**
	 * コンテキストメニュー選択処理
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo)item.getMenuInfo();
		// Stored before the switch because the dialogs opened below read it after this method
		// returns.
		_selectedContextMenuItem = _itemList.get(menuInfo.position);
		Intent intent;
		switch (item.getItemId()) {
			case ITEM_ID_MOVE_FOLDER:
				// フォルダ移動選択ダイアログ表示
				showMoveDialog();
				break;
			case ITEM_ID_RENAME:
				// 名称変更ダイアログ表示
				showRenameDialog();
				break;
			case ITEM_ID_DELETE:
				// Deleting a folder asks for confirmation first. A bookmark is deleted at once
				// using menuInfo.id, the adapter's row id.
				if (_selectedContextMenuItem.isFolder()) {
					// フォルダ削除ダイアログ表示
					showDeleteFolderDialog();
				} else {
					// アイテムを削除
					deleteBookmark(menuInfo.id);
				}
				break;
			case ITEM_ID_REG_HOME:
				// ホームページに登録ダイアログ表示
				showRegistHomeDialog();
				break;
			case ITEM_ID_NEW_WINDOW:
				intent = new Intent();
				intent.putExtra(INTENT_URL, _selectedContextMenuItem.getUrl());
				// Same result as a normal click, plus a flag that asks the caller to open the URL
				// in a new window.
				intent.putExtra(INTENT_NEW_WINDOW, true);
				setResult(RESULT_OK, intent);
				finish();
				break;
			default:
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * フォルダ名またはブックマークの名称を変更するダイアログを表示します。
	 */
	private void showRenameDialog() {
		final EditText editText = new EditText(this);
		editText.setText(_selectedContextMenuItem.getTitle());

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.msg_input_newname);
		dialog.setView(editText);
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String input = editText.getText().toString();
				// Blank or whitespace-only input shows an error whose OK button reopens this
				// dialog. It refills the field from the stored title, not from the rejected text.
				if (input == null || input.trim().length() == 0) {
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(FavoritesList.this);
					errorDialog.setMessage(R.string.msg_empty);
					errorDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showRenameDialog();
						}
					});
					errorDialog.show();
				} else {
					// The item type decides whether the folder table or BookmarkUtils is updated.
					if (_selectedContextMenuItem.isFolder()) {
						renameFolder(_selectedContextMenuItem.getId(), input);
					} else {
						renameBookmark(_selectedContextMenuItem.getId(), input);
					}
				}
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	/**
	 * フォルダ追加ダイアログ表示処理
	 */
	private void showAddFolderDialog() {
		// 入力欄表示
		final EditText editText = new EditText(this);
		editText.setText("");

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.msg_input_foldername);
		dialog.setView(editText);
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				String input = editText.getText().toString();
				// Same blank check as rename. The reopened dialog starts empty.
				if (input == null || input.trim().length() == 0) {
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(FavoritesList.this);
					errorDialog.setMessage(R.string.msg_empty_foldername);
					errorDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showAddFolderDialog();
						}
					});
					errorDialog.show();
				} else {
					addFolder(input);
				}
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	/**
	 * ブックマーク移動ダイアログ表示処理
	 */
	private void showMoveDialog() {
		List<String> displayList = new ArrayList<String>();
		final List<FavItem> moveFolderList = new ArrayList<FavItem>();

		// Inside a folder, the first choice is "move to top" with the root id. displayList and
		// moveFolderList grow together, so the same index picks matching entries.
		if (_currentFolderId != ROOT_FOLDER_ID) {
			displayList.add(getResources().getString(R.string.msg_move_folder_up));
			moveFolderList.add(new FavItem(ROOT_FOLDER_ID, "", _folderIcon));
		}

		Cursor folderCursor = null;
		SQLiteDatabase db = _dbHelper.getReadableDatabase();
		try {
			folderCursor = FolderDAO.getFolder(db);
			for (int i = 0; i < folderCursor.getCount(); i++) {
				folderCursor.moveToPosition(i);
				long folderId = folderCursor.getLong(0);
				String folderName = folderCursor.getString(1);
				// 現在のフォルダは選択対象にしない
				if (_currentFolderId != folderId) {
					displayList.add(folderName);
					moveFolderList.add(new FavItem(folderId, folderName, _folderIcon));
				}
			}
		} finally {
			if (folderCursor != null) {
				folderCursor.close();
			}
			try {
				db.close();
			} catch (SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		// The dialog is shown only after the cursor and database are closed.
		showMoveTargetDialog(displayList, moveFolderList);
	}

	/**
	 * 移動先フォルダ選択ダイアログ
	 * @param displayList
	 * @param moveFolderList
	 */
	private void showMoveTargetDialog(final List<String> displayList, final List<FavItem> moveFolderList) {
		// Reset so that a pick from an earlier dialog is not reused.
		_selectedIndex = -1;

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.msg_move_folder);

		dlg.setSingleChoiceItems(displayList.toArray(new String[0]), -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_selectedIndex = which;
			}
		});
		dlg.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_selectedIndex != -1) {
					// The chosen index indexes moveFolderList, which parallels displayList.
					moveFolder(_selectedContextMenuItem.getId(), moveFolderList.get(_selectedIndex).getId());
				} else {
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(FavoritesList.this);
					errorDialog.setMessage(R.string.msg_move_folder_warn);
					errorDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reopens with the same lists, so the folders are not queried again.
							showMoveTargetDialog(displayList, moveFolderList); // 再表示
						}
					});
					errorDialog.show();
				}
			}
		});
		dlg.setNegativeButton(R.string.button_cancel, null);
		dlg.show();
	}

	/**
	 * フォルダ削除ダイアログ表示処理
	 */
	private void showDeleteFolderDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(R.string.msg_delete_folder_confirm);
		dialog.setIcon(R.drawable.icon);
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The id is read when OK is pressed, from the item stored by
				// onContextItemSelected.
				long folderId = _selectedContextMenuItem.getId();
				deleteFolder(folderId);
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	/**
	 * ホームページに登録ダイアログ表示処理
	 */
	private void showRegistHomeDialog() {
		_selectedIndex = -1;

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.menu_reg_home);

		// The index into Setting.getHomepageList is passed to Setting.registHome as the slot to
		// fill.
		dialog.setSingleChoiceItems(Setting.getHomepageList(this), -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_selectedIndex = which;
			}
		});
		dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_selectedIndex != -1) {
					Setting.registHome(FavoritesList.this, _selectedIndex, _selectedContextMenuItem.getUrl());
				} else {
					// OK with no choice reopens the dialog without any message.
					showRegistHomeDialog();
				}
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	/**
	 * 指定したブックマークの名称を変更します
	 *
	 * @param id   ブックマークID
	 * @param name 設定するブックマークの名称
	 */
	private void renameBookmark(long id, String name) {
		// Bookmark names are changed through BookmarkUtils, and folder names through FolderDAO in
		// renameFolder.
		BookmarkUtils.update(this, id, name);
		initializeBookmark();
	}

	/**
	 * 指定したブックマークを削除します
	 *
	 * @param id ブックマークID
	 */
	private void deleteBookmark(long id) {
		BookmarkUtils.delete(this, id);
		initializeBookmark();
	}

	/**
	 * 指定したフォルダの名称を変更します
	 *
	 * @param folderId   フォルダID
	 * @param folderName 設定するフォルダ名称
	 */
	private void renameFolder(long folderId, String folderName) {
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		try {
			FolderDAO.update(db, folderId, folderName);
		} finally {
			try {
				db.close();
			} catch (SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		initializeBookmark(); // 再表示
	}

	/**
	 * フォルダを追加します
	 *
	 * @param folderName フォルダ名称
	 */
	private void addFolder(String folderName) {
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		try {
			FolderDAO.add(db, folderName);
		} finally {
			try {
				db.close();
			} catch (SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		initializeBookmark(); // 再表示
	}

	/**
	 * 指定したブックマークを指定したフォルダに移動します
	 *
	 * @param bookmarkId ブックマークID
	 * @param folderId   フォルダID（移動先）
	 */
	private void moveFolder(long bookmarkId, long folderId) {
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		try {
			// Moving to root deletes the bookmark's link row, so initializeBookmark lists it at
			// root again. Any other target goes through moveBookmark.
			if (folderId == ROOT_FOLDER_ID) {
				// 最上位へ移動の場合はフォルダとの関連を削除する
				BookmarkDAO.delete(db, bookmarkId);
			} else {
				BookmarkDAO.moveBookmark(db, folderId, bookmarkId);
			}
		} finally {
			try {
				db.close();
			} catch (SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		initializeBookmark(); // 再表示
	}

	/**
	 * 指定したフォルダを削除します削除本体処理
	 *
	 * @param folderId フォルダID
	 */
	private void deleteFolder(long folderId) {
		Cursor bookmarks = null;
		SQLiteDatabase db = _dbHelper.getWritableDatabase();
		try {
			// フォルダ内の全てのアイテムを一括削除
			bookmarks = BookmarkDAO.getChildBookMark(db, folderId);
			// Bookmark ids are read from the link rows before those rows are deleted, because the
			// order matters. Each bookmark is removed through BookmarkUtils, then the folder's
			// link rows, then the folder itself.
			if (bookmarks.getCount() > 0) {
				for (int i = 0; i < bookmarks.getCount(); i++) {
					bookmarks.moveToPosition(i);
					long bookmarkId = bookmarks.getLong(0);
					// Deletes the bookmark itself through BookmarkUtils, not through this database
					// handle.
					BookmarkUtils.delete(this, bookmarkId);
				}
				// 全てのアイテム削除後に関連するブックマークを削除
				BookmarkDAO.deleteFolder(db, folderId);
			}
			// 最後にフォルダ本体を削除する
			FolderDAO.delete(db, folderId);
		} finally {
			if (bookmarks != null) {
				bookmarks.close();
			}
			try {
				db.close();
			} catch (SQLiteException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
			}
		}
		initializeBookmark(); // 再表示
	}
}
