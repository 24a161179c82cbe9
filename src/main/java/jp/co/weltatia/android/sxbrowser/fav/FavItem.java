package jp.co.weltatia.android.sxbrowser.fav;

import android.graphics.Bitmap;

/**
 * ブックマークのアイテムを表すクラス
 */
public class FavItem
{
	/**
	 * -1 is the default, but both constructors always overwrite it.
	 */
	private long _id = -1;

	private String _title;

	/**
	 * Stays null for folders, because only the bookmark constructor sets it.
	 */
	private String _url;
	
	private boolean _folder = false;
	
	private Bitmap _icon;

	/**
	 * コンストラクタ（ブックマーク用）
	 * @param id ブックマークID
	 * @param title タイトル
	 * @param url URL
	 * @param icon アイコンのビットマップ
	 */
	public FavItem(long id, String title, String url, Bitmap icon)
	{
		this._id = id;
		this._title = title;
		this._url = url;
		this._icon = icon;
	}

	/**
	 * コンストラクタ（ブックマークフォルダ用）
	 * @param id ブックマークID
	 * @param name タイトル
	 * @param icon アイコンのビットマップ
	 */
	public FavItem(long id, String name, Bitmap icon)
	{
		this._id = id;
		this._title = name;
		// Only this constructor marks the item as a folder, so the choice of constructor decides
		// isFolder().
		this._folder = true;
		this._icon = icon;
	}
	
	/**
	 * IDを返す
	 * @return id ブックマークID
	 */
	public long getId()
	{
		return _id;
	}
	
	/**
	 * タイトルを返す
	 * @return title タイトル
	 */
	public String getTitle()
	{
		return _title;
	}

	/**
	 * URLを返す
	 * @return url URL
	 */
	public String getUrl()
	{
		return _url;
	}

	/**
	 * アイコンを返す
	 * @return icon アイコン
	 */
	public Bitmap getIcon()
	{
		return _icon;
	}

	/**
	 * フォルダ判定
	 * @return true : フォルダ、false : フォルダでない
	 */
	public boolean isFolder()
	{
		return _folder;
	}
}
