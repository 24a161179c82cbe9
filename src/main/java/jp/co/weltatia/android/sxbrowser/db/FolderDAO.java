package jp.co.weltatia.android.sxbrowser.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * ブックマークフォルダデータを操作するDAO
 */
public class FolderDAO
{
	private static final String TABLE_NAME = "folder";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_NAME = "name";
	
	private static final String WHERE_ID = COLUMN_ID + " = ?";

	private static final String[] COLUMNS = { COLUMN_ID, COLUMN_NAME };
	
	/**
	 * ブックマークフォルダを取得する
	 * @param db SQLiteDatabaseオブジェクト
	 * @return カーソル
	 */
	public static Cursor getFolder(SQLiteDatabase db)
	{
		// Returns every folder in no set order, and the caller must close the cursor.
		return db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
	}
	
	/**
	 * ブックマークフォルダを追加する
	 * @param db SQLiteDatabaseオブジェクト
	 * @param name フォルダ名
	 */
	public static void add(SQLiteDatabase db, String name)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		// _id is left out so that autoincrement assigns it; a null name breaks the not null rule
		// and throws.
		db.insertOrThrow(TABLE_NAME, null, values);
	}

	/**
	 * ブックマークフォルダを編集する
	 * @param db SQLiteDatabaseオブジェクト
	 * @param id ブックマークフォルダID
	 * @param name フォルダ名
	 */
	public static void update(SQLiteDatabase db, long id, String name)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		// An id with no matching row updates nothing and throws no error.
		db.update(TABLE_NAME, values, WHERE_ID, toStringArray(id));
	}

	/**
	 * ブックマークフォルダを削除する
	 * @param db SQLiteDatabaseオブジェクト
	 * @param id ブックマークフォルダID
	 */
	public static void delete(SQLiteDatabase db, long id)
	{
		db.delete(TABLE_NAME, WHERE_ID, toStringArray(id));
	}
	
	/**
	 * long値をString配列に変換する
	 * @param value long値
	 * @return String配列
	 */
	private static String[] toStringArray(long value)
	{
		return new String[] {String.valueOf(value)};
	}
}
