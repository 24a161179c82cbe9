/*
 * Opens sxbrowser.db at version 1 and, on first creation, creates the bookmark table (id to
 * folder_id) and the folder table (autoincrement id, name). onUpgrade is empty, so raising
 * DB_VERSION would change no schema.
 */
package jp.co.weltatia.android.sxbrowser.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースを管理するクラス
 */
public class DBOpenHelper extends SQLiteOpenHelper
{
	/** DB名 */
	private final static String DB_NAME = "sxbrowser.db";
	
	/** DBのバージョン */
	private final static int DB_VERSION = 1;

	/** ブックマークテーブル作成SQL */
	private final static String CREATE_TABLE_BOOKMARK =
			"create table bookmark ( _id long primary key, folder_id integer);";
	
	/** ブックマークフォルダテーブル作成SQL */
	private final static String CREATE_TABLE_FOLDER =
			"create table folder ( _id integer primary key autoincrement, name text not null);";
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public DBOpenHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// ブックマークテーブル作成
		db.execSQL(CREATE_TABLE_BOOKMARK);
		// ブックマークフォルダテーブル作成
		db.execSQL(CREATE_TABLE_FOLDER);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

}
