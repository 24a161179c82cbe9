/*
 * Renders FavItem rows into the fav_item layout with a title, URL and icon. URL wrapping follows a
 * setting read at construction. getItemId returns each item's stored ID instead of its row
 * position.
 */
package jp.co.weltatia.android.sxbrowser.fav;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.weltatia.android.sxbrowser.R;
import jp.co.weltatia.android.sxbrowser.Setting;

/**
 * ブックマークリストのアダプタ
 */
public class FavListAdapter extends ArrayAdapter<FavItem>
{
	private List<FavItem> _itemList;

	private LayoutInflater _inflater;
	
	/**
	 * The field is static, so each new adapter overwrites it for every existing adapter too.
	 */
	private static boolean _isUrlShowFull = false;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param textViewResourceId TextViewのリソースID
	 * @param itemList アイテムのリスト
	 */
	public FavListAdapter(Context context, int textViewResourceId, List<FavItem> itemList)
	{
		super(context, textViewResourceId, itemList);
		
		_itemList = itemList;

		// 呼び出し元のコンテキストを使用してinflater取得
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		_isUrlShowFull = Setting.isUrlShowFull(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// リスト作成
		if(view == null)
		{
			// A view is inflated only when there is none to recycle; recycled views keep their
			// earlier text and line settings.
			view = _inflater.inflate(R.layout.fav_item, null);
		}

		// リストから表示するアイテムを取得
		FavItem item = _itemList.get(position);

		// タイトルを設定
		TextView title = (TextView)view.findViewById(R.id.fav_title);
		title.setText(item.getTitle());

		TextView url = (TextView)view.findViewById(R.id.fav_url);
		// Items built with the folder constructor have a null URL.
		url.setText(item.getUrl());
		
		// Both branches set wrapping explicitly, because a recycled view may carry the other mode.
		if(_isUrlShowFull)
		{
			url.setSingleLine(false);
			url.setEllipsize(null);
		}
		else
		{
			url.setSingleLine(true);
			url.setEllipsize(TextUtils.TruncateAt.END);
		}

		// アイコンを設定
		ImageView icon = (ImageView) view.findViewById(R.id.fav_icon);
		icon.setImageBitmap(item.getIcon());

		return view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position)
	{
		// リストから表示するアイテムを取得
		FavItem item = _itemList.get(position);
		
		// Returns the bookmark or folder ID (-1 if never set), so click and context-menu ids are
		// database IDs rather than positions.
		return item.getId();
	}
}
