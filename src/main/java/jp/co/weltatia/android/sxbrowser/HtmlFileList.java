/*
 * Lists the .html and .jpg files saved in SxBrowser.DIR_SAVE, sorted by name, and returns the
 * tapped file name to the caller as a result extra under INTENT_FILENAME, or RESULT_CANCELED from
 * the cancel button. A long press opens a context menu whose delete entry removes the file. For a
 * page, delete also removes its companion folders. The list is then rebuilt from _itemList, which
 * must stay in the same order as the adapter rows.
 */
package jp.co.weltatia.android.sxbrowser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.weltatia.android.sxbrowser.utils.AdUtils;

import org.apache.commons.io.FileUtils;

public class HtmlFileList extends ListActivity {
	private static final int ITEM_ID_CANCEL = 1;
	private static final int ITEM_ID_DELETE = 2;
	
	public static final String INTENT_FILENAME = "name";
	private static final String EXT_HTML		= ".html";
	/**
	 * File names shown in the list; index i here is row i, which deleteFile relies on.
	 */
	private List<String> _itemList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(Setting.getOrientation(this));
		if(Setting.isFullScreen(this)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.html_file_list);
		AdUtils.init(this);
		// リストの内容用意
		_itemList = new ArrayList<String>();
		File[] fileList = SxBrowser.DIR_SAVE.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String filename) {
				// Only names ending in ".html" or ".jpg" are listed, case-sensitively, so "a.HTML"
				// is skipped.
				return filename.endsWith(EXT_HTML) ? true : filename.endsWith(".jpg");
			}
		});
		// listFiles returns null if the directory is missing or unreadable, which leaves an empty
		// list.
		if(fileList != null){
			for(File file : fileList){
				_itemList.add(file.getName());
			}
		}
		// Uses plain String ordering, which is case-sensitive, so "B.html" sorts before "a.html".
		Collections.sort(_itemList, new Comparator<String>(){
			public int compare(String object1, String object2) {
				return object1.compareTo(object2);
			}
		});
		
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.html_file_item, _itemList);
        setListAdapter(adapter);
        
        registerForContextMenu(getListView());
		
		Button cancelButton = (Button)findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				HtmlFileList.this.setResult(RESULT_CANCELED);
				finish();
			}
        });
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent();
		// Each row is a plain TextView, so its text is exactly the file name.
		intent.putExtra(INTENT_FILENAME, ((TextView) v).getText());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(0, ITEM_ID_DELETE, 0, R.string.button_delete);
		menu.add(0, ITEM_ID_CANCEL, 0, R.string.button_cancel);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// ArrayAdapter uses the row position as the item id, so this is the index into _itemList.
		final int selectedIndex = (int)info.id;
		switch(item.getItemId()) {
		case ITEM_ID_DELETE:
			deleteFile(selectedIndex);
			break;
		case ITEM_ID_CANCEL:
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	private void deleteFile(int selectedIndex){
		String fileName = _itemList.get(selectedIndex);
		File file = new File(SxBrowser.DIR_SAVE, fileName);
		// The result is checked only after the companion folders are handled, so they are removed
		// even if the file itself could not be deleted.
		boolean success = file.delete();
		// ファイルフォルダも削除
		if(fileName.endsWith(EXT_HTML)){
			// For "page.html" the title is "page", so "page.files" and ".page.files" are removed.
			String title = fileName.substring(0, fileName.lastIndexOf(EXT_HTML));
			try{
				File itemDir = new File(SxBrowser.DIR_SAVE, title+".files");
				FileUtils.deleteDirectory(itemDir);
				itemDir = new File(SxBrowser.DIR_SAVE, "."+title+".files");
				FileUtils.deleteDirectory(itemDir);
			} catch (IOException e) {
				Log.e(getClass().getName(), e.getMessage(), e);
				Toast.makeText(this, R.string.msg_delete_fail, Toast.LENGTH_SHORT).show();
				// Returns before the list is updated, so the row stays even if the file is already
				// gone.
				return;
			}
		}
		if(success){
			// リストも更新
			_itemList.remove(selectedIndex);
			// A new adapter is set so the view shows the list without the removed row.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
	                R.layout.html_file_item, _itemList);
	        setListAdapter(adapter);
		}else{
			Toast.makeText(this, R.string.msg_delete_fail, Toast.LENGTH_SHORT).show();
		}
	}
}
