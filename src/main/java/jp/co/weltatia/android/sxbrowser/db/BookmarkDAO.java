package jp.co.weltatia.android.sxbrowser.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * ブックマークデータを操作するDAO
 */
public class BookmarkDAO
{
	private static final String TABLE_NAME = "bookmark";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_FOLDER_ID = "folder_id";
	
	private static final String WHERE_ID = COLUMN_ID + " = ?";
	private static final String WHERE_FOLDER_ID = COLUMN_FOLDER_ID + " = ?";
	
	private static final String[] COLUMNS = { COLUMN_ID, COLUMN_FOLDER_ID};
	
	/**
	 * 指定したフォルダの配下にあるブックマークを取得する
	 * @param db SQLiteDatabaseオブジェクト
	 * @param folderId フォルダID
	 * @return カーソル
	 */
	public static Cursor getChildBookMark(SQLiteDatabase db, long folderId)
	{
		// The caller owns the returned cursor and must close it.
		return db.query(TABLE_NAME, COLUMNS, WHERE_FOLDER_ID, toStringArray(folderId), null, null, null);
	}
	
	/**
	 * 指定したブックマークを取得する
	 * @param db SQLiteDatabaseオブジェクト
	 * @param bookmarkId ブックマークID
	 * @return カーソル
	 */
	public static Cursor getBookMark(SQLiteDatabase db, long bookmarkId)
	{
		return db.query(TABLE_NAME, COLUMNS, WHERE_ID, toStringArray(bookmarkId), null, null, null);
	}

	/**
	 * ブックマークを別フォルダに移動する
	 * @param db SQLiteDatabaseオブジェクト
	 * @param folderId フォルダID
	 * @param bookmarkId ブックマークID
	 */
	public static void moveBookmark(SQLiteDatabase db, long folderId, long bookmarkId)
	{
		Cursor cursor = null;
		try
		{
			// Checks whether the bookmark already has a row, because rows are only created the
			// first time a bookmark is moved.
			cursor = db.query(TABLE_NAME, null, WHERE_ID, toStringArray(bookmarkId), null, null, null);
			if(cursor.getCount()==0)
			{
				ContentValues values = new ContentValues();
				// _id is the bookmark's own id, supplied by the caller rather than generated, so
				// one row maps to one bookmark.
				values.put(COLUMN_ID, bookmarkId);
				values.put(COLUMN_FOLDER_ID, folderId);
				// Throws SQLException if the insert fails instead of returning -1.
				db.insertOrThrow(TABLE_NAME, null, values);
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put(COLUMN_FOLDER_ID, folderId);
				db.update(TABLE_NAME, values, WHERE_ID, toStringArray(bookmarkId));
			}
		}
		finally
		{
			if(cursor!=null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * ブックマークを削除する
	 * @param db SQLiteDatabaseオブジェクト
	 * @param bookmarkId ブックマークID
	 */
	public static void delete(SQLiteDatabase db, long bookmarkId)
	{
		db.delete(TABLE_NAME, WHERE_ID, toStringArray(bookmarkId));
	}

	/**
	 * 指定したフォルダ配下のブックマークを削除する
	 * @param db SQLiteDatabaseオブジェクト
	 * @param folderId フォルダID
	 */
	public static void deleteFolder(SQLiteDatabase db, long folderId)
	{
		// Removes only the bookmark-to-folder rows; the folder row itself is removed by
		// FolderDAO.delete.
		db.delete(TABLE_NAME, WHERE_FOLDER_ID, toStringArray(folderId));
	}

	/**
	 * long値をString配列に変換する
	 * @param value long値
	 * @return String配列
	 */
	private static String[] toStringArray(long value)
	{
		// Selection arguments must be strings, so the id is wrapped in a one-element array.
		return new String[] {String.valueOf(value)};
	}
}
