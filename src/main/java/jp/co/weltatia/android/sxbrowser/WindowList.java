/*
 * Shows the titles of the browser windows held in SxBrowser._webViewList and reports the user's
 * choice back to the caller as the INTENT_WINDOW_INDEX extra. That extra is one of three things: a
 * list position, WINDOW_INDEX_NEW or WINDOW_INDEX_COPY. The cancel button and the back key also
 * finish with RESULT_OK, but with an empty intent that has no index extra. Long-pressing a row
 * offers to close that window. Closing it updates the shared list, shifts SxBrowser._webViewIndex
 * and rebuilds the adapter so rows stay aligned with list positions.
 */
package jp.co.weltatia.android.sxbrowser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.weltatia.android.sxbrowser.utils.AdUtils;
import jp.co.weltatia.android.sxbrowser.utils.TitleConvertor;

/**
 * ウィンドウ一覧画面を表すアクティビティ
 */
public class WindowList extends ListActivity
{
	/** 新規ウィンドウで開くことを意味するインデックス */
	protected final static int WINDOW_INDEX_NEW = -1;
	
	/** ウィンドウをコピーすることを意味するインデックス */
	protected final static int WINDOW_INDEX_COPY = -2;
	
	/** 選択したウィンドウのインデックスを取得するためのキー */
	protected final static String INTENT_WINDOW_INDEX = "WebViewIndex";

	/** メニュー：キャンセル */
	private final static int ITEM_ID_CANCEL	 = Menu.FIRST;
	
	/** メニュー：閉じる */
	private final static int ITEM_ID_CLOSE 	 = Menu.FIRST+1;

	/** ウィンドウタイトルの一覧 */
	private List<String> _itemList = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// ウィンドウの向きを指定
		this.setRequestedOrientation(Setting.getOrientation(this));
		// The flag is cleared explicitly in the other branch so the layout follows the current
		// setting rather than whatever the window already had.
		if(Setting.isFullScreen(this))
		{
			// フルサイズ表示
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			// 通常表示
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		setContentView(R.layout.window_list);
		
		// 広告の表示
		AdUtils.init(this);

		_itemList = new ArrayList<String>();
		// A null window list leaves _itemList empty, so only the buttons are usable.
		if(SxBrowser._webViewList!=null)
		{
			for(final SxWebView webView : SxBrowser._webViewList)
			{
				String title = TitleConvertor.convert(this, webView.getUrl(), webView.getTitle());
				// Titles are added in list order, so row position N is the same window as
				// SxBrowser._webViewList index N.
				_itemList.add(title);
			}
		}

		// タイトルをリストとして表示する
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.html_file_item, _itemList);
		setListAdapter(adapter);

		// Long-press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		final Button buttonOpenNew = (Button)findViewById(R.id.button_window_new);
		buttonOpenNew.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exit(WINDOW_INDEX_NEW);
			}
		});

		final Button buttonWindowCopy = (Button)findViewById(R.id.button_window_copy);
		buttonWindowCopy.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				exit(WINDOW_INDEX_COPY);
			}
		});

		final Button cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Finishes with RESULT_OK but no INTENT_WINDOW_INDEX extra; the back key in
				// dispatchKeyEvent does the same.
				setResult(RESULT_OK, new Intent());
				finish();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		exit(position);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, ITEM_ID_CLOSE, 0, R.string.button_window_close);
		menu.add(0, ITEM_ID_CANCEL, 0, R.string.button_cancel);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// ArrayAdapter returns the position as the item id, so this is the row index and therefore
		// the window index.
		final int selectedIndex = (int)info.id;
		
		switch(item.getItemId())
		{
			case ITEM_ID_CLOSE:
				closeWindow(selectedIndex);
				break;
		}
		
		// Only ITEM_ID_CLOSE acts; ITEM_ID_CANCEL just closes the menu.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * 「閉じる」ボタンが押された時の処理
	 * @param selectedIndex 選択したウィンドウのインデックス
	 */
	private void closeWindow(int selectedIndex)
	{
		SxBrowser.closeWindow(selectedIndex);
		// Windows after the closed one shift down a slot, so a current index above it moves back
		// by one; for example, closing 0 while at 2 gives 1.
		if(selectedIndex<SxBrowser._webViewIndex)
		{
			SxBrowser._webViewIndex--;
		}
		else if(selectedIndex==SxBrowser._webViewIndex)
		{
			// If the list size now equals selectedIndex, the current index points past the end and
			// steps back. For example, at index 2 with the size now 2, it becomes 1.
			if(selectedIndex==SxBrowser._webViewList.size())
			{
				SxBrowser._webViewIndex--;
			}
		}
		// Removing the same position keeps _itemList in step with the shared list.
		_itemList.remove(selectedIndex);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.html_file_item, _itemList);
		setListAdapter(adapter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if(event.getAction()==KeyEvent.ACTION_DOWN)
		{
			switch(event.getKeyCode())
			{
				case KeyEvent.KEYCODE_BACK:
					setResult(RESULT_OK, new Intent());
					finish();
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 終了する
	 * @param index ウィンドウ番号
	 */
	private void exit(int index)
	{
		Intent intent = new Intent();
		intent.putExtra(INTENT_WINDOW_INDEX, index);
		setResult(RESULT_OK, intent);
		finish();
	}
}
