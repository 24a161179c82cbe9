/*
 * Runs a browser that keeps several SxWebView windows in a static list, which outlives any one
 * instance of this activity and is shared with WindowList through the protected members.
 * _webViewIndex selects one entry, and changeCurrentWebView makes it the current _webView and
 * places it in the web_view_layout container. Toolbar buttons, hardware keys, gestures, title-bar
 * taps and the options menu all act on that current window. Child screens (bookmarks, saved files,
 * window list, settings) return through onActivityResult, which either loads a URL or switches
 * windows through openWindow. Pages are saved as HTML by HtmlDownloader on a worker thread or as
 * JPEG captures, and results are reported by Toast through the main-thread Handler.
 */
package jp.co.weltatia.android.sxbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import jp.co.weltatia.android.sxbrowser.fav.FavoritesList;
import jp.co.weltatia.android.sxbrowser.utils.BookmarkUtils;
import jp.co.weltatia.android.sxbrowser.utils.FileUtils;
import jp.co.weltatia.android.sxbrowser.utils.InputMethodUtils;
import jp.co.weltatia.android.sxbrowser.utils.MediaScannerNotifier;
import jp.co.weltatia.android.sxbrowser.utils.NotificationUtils;
import jp.co.weltatia.android.sxbrowser.utils.StringUtils;
import jp.co.weltatia.android.sxbrowser.utils.TitleConvertor;

/**
 * 
 * SxBrowser class.
 *
 */
public class SxBrowser extends Activity {

	/** Debug mode flag. */
	public static boolean _debug = false;

	/** Default save directory. */
	protected static final File DIR_SAVE = FileUtils.getSDCardDir("SxBrowser");

	/** Default tmp directory. */
	protected static final File DIR_TMP = new File(DIR_SAVE, ".tmp");

	/** JPEG ext. */
	public static final String EXT_JPEG = ".jpg";

	/** WebView list. */
	protected static List<SxWebView> _webViewList = null;

	/** Current WebView index. */
	protected static int _webViewIndex = 0;

	/** Current WebView. */
	private static SxWebView _webView = null;

	/** Activity result code - bookmark. */
	private static final int ACTIVITY_FAV_OPEN = 0;

	/** Activity result code - html file open. */
	private static final int ACTIVITY_HTML_OPEN = 1;

	/** Activity result code - window list. */
	private static final int ACTIVITY_WINDOW_LIST = 2;

	/** Activity result code - preference. */
	private static final int ACTIVITY_PREFERENCE = 3;

	/** Menu ID - bookmark save. */
	private static final int ITEM_ID_FAV_SAVE = Menu.FIRST + 0;

	/** Menu ID - bookmark open. */
	private static final int ITEM_ID_FAV_OPEN = Menu.FIRST + 1;

	/** Menu ID - html save. */
	private static final int ITEM_ID_HTML_SAVE = Menu.FIRST + 2;

	/** Menu ID - html open. */
	private static final int ITEM_ID_HTML_OPEN = Menu.FIRST + 3;

	/** Menu ID - input URL. */
	private static final int ITEM_ID_INPUT_URL = Menu.FIRST + 4;

	/** Menu ID - setting. */
	private static final int ITEM_ID_SETTING = Menu.FIRST + 5;

	/** Menu ID - default browser. */
	private static final int ITEM_ID_DEFAULT_BROWSER = Menu.FIRST + 6;

	/** Menu ID - share. */
	private static final int ITEM_ID_SHARE = Menu.FIRST + 7;

	/** Menu ID - window list. */
	private static final int ITEM_ID_WINDOW_LIST = Menu.FIRST + 8;

	/** Menu ID(copy). */
	private static final int ITEM_ID_TEXT_COPY = Menu.FIRST + 9;

	/** Menu ID - google search. */
	private static final int ITEM_ID_GOOGLE_SEARCH = Menu.FIRST + 10;

	/** Menu ID - site search. */
	private static final int ITEM_ID_SEARCH = Menu.FIRST + 11;

	/** Notification ID. */
	private static final int NOTIFY_ID = 4733559;

	/** Handler. */
	private Handler _handler;

	/** Back button. */
	private Button _backButton = null;

	/** Forward button. */
	private Button _forwardButton = null;

	/** Reload button. */
	private Button _reloadButton = null;

	/** Save button. */
	private Button _saveButton = null;

	/** Search keyword EditText. */
	private EditText _searchKeywordEditText = null;

	/** Current orientation. */
	private int _currentOrientation = Configuration.ORIENTATION_PORTRAIT;

	/** Gesture intent: back ACTION. */
	private static final String GESTURE_BACK = "R";

	/** Gesture intent : forward ACTION. */
	private static final String GESTURE_FORWARD = "L";

	/** Gesture intent : window list ACTION. */
	private static final String GESTURE_LIST = "RL";

	/** Gesture score. */
	private static final double GESTURE_SCORE = 1.0;

	/** Sensitive gesture score. */
	private static final double GESTURE_SCORE_SENSITIVE = 4.0;

	/** Full width. */
	private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;

	/** Wrap content. */
	private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	/** Heap size for allocate. */
	private static final int ALLOCATE_HEAP_SIZE = 4608000;

	/**
	 * Android requires window features to be requested before setContentView, so the progress
	 * feature comes first. If the static window list already exists, each window is rebuilt
	 * against this instance before initialize picks the current one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_handler = new Handler();

		// progress bar feature
		requestWindowFeature(Window.FEATURE_PROGRESS);

		// progress symbol
        setProgressBarVisibility(true);

        setContentView(R.layout.main);

        // if resumed already.
        if (_webViewList != null) {
        	// recreate WebView
        	refleshWebViewList();
        }

        // Runs after any rebuild, so changeCurrentWebView in initialize takes the current window
        // from the rebuilt list, not from the old one.
        initialize();
	}

	/**
	 * Tests whether the current view belongs to another activity instance, which can happen
	 * because the window list is static. If it does, the list is rebuilt, the window at
	 * _webViewIndex is selected again and the layout is refilled with it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// If the app is restarted after the Activity is destroyed.
        if (!_webView.getContext().equals(this)) {
        	// reCreate WebView
        	if (_webViewList != null) {
            	// recreate WebView
        		refleshWebViewList();
        	}

        	// A null URL only selects the window at _webViewIndex and loads nothing into it.
        	changeCurrentWebView(null);

        	// Any view still in the container is removed first, so the new current view is the
        	// only child.
        	LinearLayout ll = (LinearLayout) findViewById(R.id.web_view_layout);
	        ll.removeAllViews();
	        // 表示処理
	        ll.addView(_webView,
	        		new LinearLayout.LayoutParams(
	                        ViewGroup.LayoutParams.WRAP_CONTENT,
	                        ViewGroup.LayoutParams.FILL_PARENT));
        }
	}

	/**
	 * The layout is rearranged only when the reported orientation differs from the one last
	 * handled.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Detection of orientation
        initOrientation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the cache if set, and removes the temporary directory under the save directory.
		cleanup();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only ACTION_SEND and ACTION_VIEW intents carry a URL, and getUrlFromIntent drops
		// javascript: URLs; otherwise the current window is left as it is.
		String url = getUrlFromIntent(intent);
		// intent url open
		if (url != null) {
			_webView.loadUrl(url);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// The setting is read on every key event, so a change in the settings screen applies
		// without a restart.
		boolean enableKeyShortcut = Setting.isEnableKeyShortcut(this);

		/* action down */
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				// back key
				case KeyEvent.KEYCODE_BACK:
					// When the setting is on, Back is consumed even if there is no earlier page,
					// so it never reaches the default handling that would close the activity.
					if (Setting.isBackKeyGoBack(this)) {
							_webView.goBack();
							return true;
					}
					break;

				// search key
				case KeyEvent.KEYCODE_SEARCH:
					// Search and the volume keys are consumed on every key-down, whatever the
					// shortcut setting is.
					startActivityForResult(new Intent(this, WindowList.class), ACTIVITY_WINDOW_LIST);
					return true;

				// volume up
				case KeyEvent.KEYCODE_VOLUME_UP:
					_webView.pageUp(false);
					return true;

				// volume down
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					_webView.pageDown(false);
					return true;

				default:
					// nop
					break;

			}

			// Letter and D-pad shortcuts apply only while no text field in the page has focus and
			// the find bar is closed; showSearchDialog sets _searchKeywordEditText and clearFind
			// resets it to null.
			if (enableKeyShortcut && !_webView.isFocusEditText()
					&& _searchKeywordEditText == null) {
				switch (event.getKeyCode()) {

					// D-pad center key
					case KeyEvent.KEYCODE_DPAD_CENTER:
						showGoogleSearchDialog();
						return true;

					case KeyEvent.KEYCODE_DPAD_UP:
						_webView.pageUp(false);
						return true;

					case KeyEvent.KEYCODE_DPAD_DOWN:
						_webView.pageDown(false);
						return true;

					// Left and right move by half the view width; on a 480-pixel view each press
					// scrolls 240 pixels.
					case KeyEvent.KEYCODE_DPAD_LEFT:
						// left scroll
						_webView.scrollBy(-_webView.getWidth() / 2, 0);
						return true;

					case KeyEvent.KEYCODE_DPAD_RIGHT:
						// right scroll
						_webView.scrollBy(_webView.getWidth() / 2, 0);
						return true;

					case KeyEvent.KEYCODE_A:
						showAddBookmark();
						return true;

					case KeyEvent.KEYCODE_B:
						showBookmark();
						return true;

					case KeyEvent.KEYCODE_G:
						showGoogleSearchDialog();
						return true;

					case KeyEvent.KEYCODE_H:
						// load home url
						_webView.loadUrl(Setting.getHomeUrl(getBaseContext()));
						return true;

					case KeyEvent.KEYCODE_P:
						showPreference();
						return true;

					case KeyEvent.KEYCODE_R:
						_webView.reload();
						return true;

					case KeyEvent.KEYCODE_S:
						showSubHomepage();
						return true;

					case KeyEvent.KEYCODE_X:
						exitConfirm(false);
						return true;

					case KeyEvent.KEYCODE_COMMA:
						_webView.goBack();
						return true;

					case KeyEvent.KEYCODE_PERIOD:
						_webView.goForward();
						return true;

					case KeyEvent.KEYCODE_DEL:
						_webView.goBack();
						return true;

					default:
						// nop
						break;

				}
			}

		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Items are added in this order, so it decides their order in the menu; the text-search
	 * submenu holds the in-page find and the Google search.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(Menu.NONE, ITEM_ID_FAV_SAVE, Menu.NONE, R.string.menu_fav_save)
			.setIcon(android.R.drawable.ic_menu_add);

		// site search
		SubMenu submenu = menu.addSubMenu(R.string.button_search)
			.setIcon(android.R.drawable.ic_menu_search);

		submenu.add(Menu.NONE, ITEM_ID_SEARCH, Menu.NONE, R.string.msg_site_search);
		submenu.add(Menu.NONE, ITEM_ID_GOOGLE_SEARCH, Menu.NONE, R.string.msg_google_search);

		menu.add(Menu.NONE, ITEM_ID_WINDOW_LIST, Menu.NONE, R.string.menu_windows)
			.setIcon(R.drawable.ic_menu_windows);

		menu.add(Menu.NONE, ITEM_ID_TEXT_COPY, Menu.NONE, R.string.menu_text_copy)
			.setIcon(android.R.drawable.ic_menu_upload);

		menu.add(Menu.NONE, ITEM_ID_SETTING, Menu.NONE, R.string.menu_setting)
			.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(Menu.NONE, ITEM_ID_FAV_OPEN, Menu.NONE, R.string.menu_fav_open)
			.setIcon(R.drawable.ic_menu_star);

		menu.add(Menu.NONE, ITEM_ID_HTML_SAVE, Menu.NONE, R.string.menu_save_site)
			.setIcon(android.R.drawable.ic_menu_save);

		menu.add(Menu.NONE, ITEM_ID_HTML_OPEN, Menu.NONE, R.string.menu_open_file)
			.setIcon(R.drawable.ic_menu_archive);

		menu.add(Menu.NONE, ITEM_ID_INPUT_URL, Menu.NONE, R.string.menu_input_url)
			.setIcon(R.drawable.ic_menu_goto);

		menu.add(Menu.NONE, ITEM_ID_DEFAULT_BROWSER, Menu.NONE, R.string.menu_default_browser);

		menu.add(Menu.NONE, ITEM_ID_SHARE, Menu.NONE, R.string.menu_share)
			.setIcon(android.R.drawable.ic_menu_share);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each item is mapped to one helper here, and the call is then passed on to the superclass.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
			case ITEM_ID_HTML_SAVE:
				// Saving is offered only for pages that did not come from a local file.
				if (!_webView.isLoadedFile()) {
					showSaveDialog();
				}
				break;

			case ITEM_ID_HTML_OPEN:
				Intent htmlIntent = new Intent(this, HtmlFileList.class);
				startActivityForResult(htmlIntent, ACTIVITY_HTML_OPEN);
				break;

			case ITEM_ID_FAV_OPEN:
				showBookmark();
				break;

			case ITEM_ID_FAV_SAVE:
				showAddBookmark();
				break;

			case ITEM_ID_INPUT_URL:
				showInputUrl();
				break;

			case ITEM_ID_SETTING:
				showPreference();
				break;

			case ITEM_ID_DEFAULT_BROWSER:
				showDefaultBrowser();
				break;

			case ITEM_ID_SHARE:
				sharePage();
				break;

			case ITEM_ID_WINDOW_LIST:
				startActivityForResult(new Intent(this, WindowList.class), ACTIVITY_WINDOW_LIST);
				break;

			case ITEM_ID_TEXT_COPY:
				Toast.makeText(this, R.string.msg_text_copy_start, Toast.LENGTH_SHORT).show();
				_webView.selectAndCopyText();
				break;

			case ITEM_ID_GOOGLE_SEARCH:
				showGoogleSearchDialog();
				break;

			case ITEM_ID_SEARCH:
				showSearchDialog();
				break;

			default:
				// nop
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onActivityResult(
		int requestCode, int resultCode, final Intent intent) {

		// A cancelled result or a missing intent loads nothing; the settings case below is handled
		// apart from this test.
		if (resultCode != Activity.RESULT_CANCELED
				&& intent != null) {
			String url;
			switch (requestCode) {
				case ACTIVITY_FAV_OPEN:
					url = intent.getStringExtra(FavoritesList.INTENT_URL);
					boolean showNewWindow =
						intent.getBooleanExtra(FavoritesList.INTENT_NEW_WINDOW, false);
					if (showNewWindow) {
						openWindow(WindowList.WINDOW_INDEX_NEW, url);
					} else {
						_webView.loadUrl(url);
					}
					break;

				case ACTIVITY_HTML_OPEN:
					String fileName = intent.getStringExtra(HtmlFileList.INTENT_FILENAME);
					// Builds a file URL from the save directory and the chosen name; for a name
					// such as page.html it points at page.html inside DIR_SAVE.
					_webView.loadUrl("file://" + DIR_SAVE + "/" + fileName);
					break;

				case ACTIVITY_WINDOW_LIST:
					// If the extra is missing, the current index is used, so the same window is
					// simply shown again.
					openWindow(intent.getIntExtra(WindowList.INTENT_WINDOW_INDEX, _webViewIndex));
					break;

				default:
					// nothing to do
			}
		}

		// Settings are re-applied whenever the settings screen returns, including when it was
		// cancelled.
		if (requestCode == ACTIVITY_PREFERENCE) {
			initConfig();
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * 初期化処理を行う。
	 */
	private void initialize() {

		// Wires every toolbar button, then selects and shows the window, then sets up gestures,
		// the title bar and settings; initConfig depends on _webView being set.
		_backButton = (Button) findViewById(R.id.button_back);
		_backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_webView.goBack();
			}
		});

		_backButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Lists the pages behind the current one, nearest first, as titles from
				// TitleConvertor.
				List<String> titleList = new ArrayList<String>();

				WebBackForwardList historyList = _webView.copyBackForwardList();

				// Runs from the entry before the current one down to the oldest; with current
				// index 3 the list holds entries 2, 1 and 0.
				for (int i = historyList.getCurrentIndex() - 1; i >= 0; i--) {
					titleList.add(getTitle(historyList.getItemAtIndex(i)));
				}

				AlertDialog.Builder dlg = new AlertDialog.Builder(SxBrowser.this);
				dlg.setTitle(R.string.msg_go_back);
				dlg.setItems(titleList.toArray(new String[0]),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is one step back, so the step is minus (which + 1); with current
						// index 3, choosing entry 0 (which = 2) gives step -3.
						int step = 0 - (which +  1);
						_webView.goBackOrForward(step);
					}

				});

				dlg.setNegativeButton(R.string.button_cancel, null);
				dlg.show();
				return true;
			}

		});

		_forwardButton = (Button) findViewById(R.id.button_forward);
		_forwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_webView.goForward();
			}
		});

		_forwardButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				List<String> titleList = new ArrayList<String>();

				WebBackForwardList historyList = _webView.copyBackForwardList();

				// Lists the pages ahead of the current one, nearest first.
				for (int i = historyList.getCurrentIndex() + 1; i < historyList.getSize(); i++) {
					titleList.add(getTitle(historyList.getItemAtIndex(i)));
				}

				AlertDialog.Builder dlg = new AlertDialog.Builder(SxBrowser.this);
				dlg.setTitle(R.string.msg_go_forward);
				dlg.setItems(titleList.toArray(new String[0]),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is one step forward, so which + 1 is the forward distance.
						_webView.goBackOrForward(which + 1);
					}

				});

				dlg.setNegativeButton(R.string.button_cancel, null);
				dlg.show();
				return true;
			}

		});

		_reloadButton = (Button) findViewById(R.id.button_reload);
		_reloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_webView.reload();
			}

		});
		_reloadButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(SxBrowser.this);
				dialog.setTitle(R.string.msg_browser_type_tmp);
				dialog.setItems(R.array.setting_browser_list,
					new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialoginterface, int select) {
						// The chosen user agent is applied to this window, then the page is
						// reloaded so the change takes effect.
						_webView.changeUserAgentTmp(select);
						_webView.reload();
					}

				});
				dialog.setNegativeButton(R.string.button_cancel, null);
				dialog.show();

				return true;
			}
		});

		Button exitButton = (Button) findViewById(R.id.button_exit);
		exitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In normal use a tap finishes the activity and a long press only moves it to the
				// back; with _debug set the two are swapped.
				if (_debug) {
					exitConfirm(false);
				} else {
					exitConfirm(true);
				}
			}
		});

		exitButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (_debug) {
					exitConfirm(true);
				} else {
					exitConfirm(false);
				}
				return true;
			}
		});

		Button homeButton = (Button) findViewById(R.id.button_home);
		homeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				_webView.loadUrl(Setting.getHomeUrl(getBaseContext()));
			}
		});

		homeButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showSubHomepage();
				return true;
			}
		});

		Button favButton = (Button) findViewById(R.id.button_fav);
		favButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showBookmark();
			}
		});
		favButton.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showAddBookmark();
				return true;
			}
		});

		Button openButton = (Button) findViewById(R.id.button_open);
		openButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent htmlIntent = new Intent(SxBrowser.this, HtmlFileList.class);
				startActivityForResult(htmlIntent, ACTIVITY_HTML_OPEN);
			}
		});

		// share
		if (_debug) {
			// Only in debug mode does a long press send the current URL and title to an explicitly
			// named activity in another package.
			openButton.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SEND,
							Uri.parse(_webView.getUrl()));
					intent.setClassName(
							"jp.co.weltatia.android.sxbrowser2",
							"jp.co.weltatia.android.sxbrowser.SxBrowser");
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT,
							_webView.getTitle());
					intent.putExtra(Intent.EXTRA_TEXT,
							_webView.getUrl());
					startActivity(intent);
					return true;
				}
			});
		}

		// save
		_saveButton = (Button) findViewById(R.id.button_save);

		_saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSaveDialog();
			}
		});

		if (_debug) {
			_saveButton.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					SxBrowser.this.openOptionsMenu();
					return true;
				}
			});
		}

		// webview
		String url = getUrlFromIntent(getIntent());
        // Takes any URL from the launching intent; on a first start it becomes the first window's
        // page, otherwise it is loaded into the current window.
        changeCurrentWebView(url);

        LinearLayout layout = (LinearLayout) findViewById(R.id.web_view_layout);
        // The view fills the container's height; initOrientation later sets the container's own
        // size and weight.
        layout.addView(_webView,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.FILL_PARENT));

		// These three run after the window is placed, since initConfig calls loadSetting on
		// _webView.
		initGesture();

		initTitleBar();

		initConfig();
	}

	/**
	 * Gestureの設定を行う。
	 */
	private void initGesture() {
		// ジェスチャ
		final GestureLibrary gestureLibrary =
			GestureLibraries.fromRawResource(this, R.raw.gestures);

		// If the raw gesture file cannot be loaded, the overlay gets no listener and gestures do
		// nothing.
		if (!gestureLibrary.load()) {
			Log.e(this.getClass().getName(), "Gesture load failed.");
		} else {
			GestureOverlayView gestureView =
				(GestureOverlayView) this.findViewById(R.id.gestures);

			gestureView.setGestureVisible(false);
			gestureView.addOnGesturePerformedListener(new OnGesturePerformedListener() {
				@Override
				public void onGesturePerformed(
						GestureOverlayView overlay, Gesture gesture) {
					// Every prediction above the threshold is acted on, not only the best one.
					ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);
					for (Prediction prediction : predictions) {
						// The window-list gesture needs a score above 1.0, while back and forward
						// need above 4.0; a back prediction scoring 3.0 therefore does nothing.
						if (GESTURE_SCORE < prediction.score) {
							String action = prediction.name;

							if (GESTURE_LIST.equals(action)) {
								startActivityForResult(
									new Intent(SxBrowser.this, WindowList.class),
									ACTIVITY_WINDOW_LIST);
							} else if (GESTURE_SCORE_SENSITIVE < prediction.score) {
								if (GESTURE_BACK.equals(action)) {
									// The back gesture moves to the previous window in the list,
									// not back in page history, and does nothing on the first
									// window.
									if (_webViewIndex > 0){
										openWindow(_webViewIndex - 1);
									}
								} else if (GESTURE_FORWARD.equals(action)) {
									// The forward gesture moves to the next window and does
									// nothing on the last one.
									if (_webViewIndex < _webViewList.size() - 1) {
										openWindow(_webViewIndex + 1);
									}
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Orientationの設定を行う。
	 */
	private void initOrientation() {
		// _currentOrientation starts as portrait, so a start in landscape rearranges the layout on
		// the first call.
		int newOrientation = getResources().getConfiguration().orientation;

		if (_currentOrientation != newOrientation) {
			LinearLayout layoutRoot =
				(LinearLayout) findViewById(R.id.layout_root);
			LinearLayout layoutWebView =
				(LinearLayout) findViewById(R.id.web_view_layout);
			ScrollView viewButtonScroll =
				(ScrollView) findViewById(R.id.scroll_button);
			LinearLayout layoutButton =
				(LinearLayout) findViewById(R.id.layout_button);

			// Portrait stacks the page above a horizontal row of buttons; weight 1 lets the page
			// take all height the buttons leave.
			if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
				layoutRoot.setOrientation(LinearLayout.VERTICAL);
				layoutWebView.setLayoutParams(
						new LinearLayout.LayoutParams(FP, WC, 1));
				viewButtonScroll.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
				layoutButton.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				// Landscape puts the page beside a vertical column of buttons; weight 1 gives the
				// page the remaining width.
				layoutRoot.setOrientation(LinearLayout.HORIZONTAL);
				layoutWebView.setLayoutParams(
						new LinearLayout.LayoutParams(WC, FP, 1));
				viewButtonScroll.setLayoutParams(new LinearLayout.LayoutParams(WC, FP));
				layoutButton.setOrientation(LinearLayout.VERTICAL);
			}

			_currentOrientation = newOrientation;
		}

	}

	/**
	 * Titlebarの設定を行う。
	 */
	private void initTitleBar() {

		// titlebar tap
		try {
			Window window = getWindow();
			// Reads the platform's private title view by reflection, from the window's own class,
			// to attach tap handlers. Any failure, such as a missing field, is logged and the
			// title bar simply gets no handlers.
			Class<?> classObj = window.getClass();
			Field field = classObj.getDeclaredField("mTitleView");
			field.setAccessible(true);
			TextView title = (TextView) field.get(window);
			title.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					titlebarTapped(Setting.getTitlebarTap(SxBrowser.this));
				}

			});

			title.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					titlebarTapped(Setting.getTitlebarTapLong(SxBrowser.this));
					return true;
				}

			});

		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * 設定を反映する。
	 */
	private void initConfig() {
		// orientation change
		setRequestedOrientation(Setting.getOrientation(this));

		// Settings are applied in this order: orientation, full screen, the window's own settings,
		// keep-screen-on, button bar visibility, stored data clearing, then layout.
		if (Setting.isFullScreen(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

		// Only the current window receives the settings here; other windows get them from
		// loadSetting when changeCurrentWebView selects them.
		_webView.loadSetting();

		if (Setting.isDisableSleep(this)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// GONE removes the button bar from layout, so the page takes its space.
		if (Setting.isDisableOperationButton(this)) {
			findViewById(R.id.scroll_button).setVisibility(View.GONE);
		} else {
			findViewById(R.id.scroll_button).setVisibility(View.VISIBLE);
		}

		// Runs on every initConfig, so form and password data are cleared at start and again after
		// each return from settings while the options are on.
		checkClearData();

		// Called last so the layout matches the button bar visibility just set.
		initOrientation();
	}

	/**
	 * プログラム終了時の後処理を行う。
	 */
	private void cleanup() {

		// cache clear
		if (Setting.isCacheClear(this)) {
			// Only the current window's cache clear is called here.
			_webView.clearCache(true);
		}

		// delete tmp
		try {
			// Failure to delete the temporary directory is ignored.
			org.apache.commons.io.FileUtils.deleteDirectory(DIR_TMP);
		} catch (IOException e) {
			// nop
		}
	}

	/**
	 * 新しいSxWebViewを生成してオブジェクトを入れ替える。<br />
	 * SxWebViewListにSxWebViewが無ければ、新規に生成する。
	 *
	 * @param url URL
	 */
	private void changeCurrentWebView(final String url) {

		// Set only when the list is created here; the URL then goes into the new view's
		// constructor and is not loaded a second time below.
		boolean initialize = false;

		// An empty list is treated like a missing one, so there is always at least one window
		// after this block.
		if (_webViewList == null || _webViewList.size() == 0) {
        	initialize = true;
        	_webViewList = new ArrayList<SxWebView>();

            if (url == null) {
            	_webViewList.add(new SxWebView(this));
            } else {
            	_webViewList.add(new SxWebView(this, url));
            }
        } else if (_webView != null) {
        	// Only the outgoing window is reset. PROGRESS_END is the maximum for
        	// FEATURE_PROGRESS and hides the bar, and any find state is cleared before the switch.
        	_webView.setCurrentWindow(false);

        	// progress clear
        	setProgress(Window.PROGRESS_END);

        	// find clear
        	clearFind();
        }

        // _webViewIndex must already be a valid index into the list; callers set it before
        // calling.
        _webView = _webViewList.get(_webViewIndex);
        _webView.setCurrentWindow(true);
        _webView.loadSetting();

        // With an existing list, a given URL replaces the page in the selected window.
        if (url != null && !initialize) {
        	_webView.loadUrl(url);
        }

        // The toolbar state follows the newly selected window.
        initMoveButton();
	}

	/**
	 * SxWebViewを作り直す。
	 */
	private void refleshWebViewList() {
    	// Each window is rebuilt with this activity as its context and reopens its old URL; the
    	// URL is read before the old view is destroyed.
    	List<SxWebView> newList = new ArrayList<SxWebView>();
    	for (SxWebView view : _webViewList) {
        	newList.add(new SxWebView(this, view.getUrl()));
        	// Destroying the old view releases it once its URL has been copied.
        	view.destroy();
    	}
    	_webViewList = newList;
	}

	/**
	 * WebView削除<br>
	 * 生成したWebViewのdestroyが必要<br>
	 *
	 * @param index WebView list index
	 */
	protected static void closeWindow(int index) {
		// Does not change _webViewIndex; the caller must pick a valid window afterwards, as
		// exitConfirm does.
		SxWebView view = _webViewList.get(index);
		view.destroy();
		// Removes the view by object rather than by index, after destroying it.
		_webViewList.remove(view);
	}

	/**
	 * デフォルトブラウザを呼び出す。
	 */
	private void showDefaultBrowser() {
		// A page with no URL yet does nothing; file URLs are refused with a message instead of
		// being handed to another app.
		if (_webView.getUrl() != null) {
			// file schemeの場合は変換されて他のアプリから読み込めないので動作させない
			if (_webView.getUrl().startsWith("file:")) {
				Toast.makeText(this, R.string.msg_disable_default_browser, Toast.LENGTH_LONG).show();
			} else {
				// START BROWSER
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(_webView.getUrl()));
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, R.string.msg_invalid_default_browser, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 共有アプリを呼び出す
	 */
	private void sharePage() {
		// Sends the URL as both the intent data and its text, with the page title as subject; with
		// no URL nothing is sent.
		if (_webView.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_SEND,
                                       Uri.parse(_webView.getUrl()));
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT,  _webView.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, _webView.getUrl());
            startActivity(intent);
        }
	}

	/**
	 * 日付時間文字列を取得する。
	 *
	 * @return 日付時間文字列
	 */
	private static String getDateTimeString() {

		// Gives a 14-digit stamp from year to second, so names sort by time as plain text.
		Date date = new Date(System.currentTimeMillis());
		// A new formatter per call avoids sharing one SimpleDateFormat, which is not thread-safe,
		// with the capture thread.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(date);
	}

	/**
	 * フルキャプチャーの処理進行表示を行う。
	 */
	private void showFullCaptureProgress() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.msg_saving_image));
		progressDialog.show();

		// A full capture runs off the UI thread, apart from its WebView reads. Toasts from it go
		// through showToastByThread, because Toast needs a Looper thread.
		Thread thread =
			new Thread() {

				@Override
				public void run() {
					// The dialog is dismissed only after the capture finishes, whether it saved or
					// failed.
					capture(true);
					progressDialog.dismiss();
				}

		};
		thread.start();
	}

	/**
	 * WebViewキャプチャー保存を行う。<br />
	 *
	 * @param all スクロール時に見えてない範囲を含むなら true 含まないなら false
	 */
	private void capture(boolean all) {

		// The name is read on the UI thread because getSaveFileName reads the WebView's title and
		// URL; date and extension are then appended.
		String fileName = onUiThread(new Callable<String>() {
			public String call() {
				return getSaveFileName();
			}
		}) + "_" + getDateTimeString() + EXT_JPEG;

		Bitmap bmp = null;
		// Requests a collection before the large bitmap is allocated, and again at the end after
		// it is recycled.
		System.gc();
		if (all) {
			Picture picture = onUiThread(new Callable<Picture>() {
				public Picture call() {
					return _webView.capturePicture();
				}
			});
			// These are the full page dimensions, including parts scrolled out of view.
			int width = picture.getWidth();
			int height = picture.getHeight();
			// The pixel count is capped and the height cut to fit; a 720 by 10000 page (7,200,000
			// pixels) is cut to 4608000 / 720 = 6400 rows. At four bytes per pixel the cap is
			// 18,432,000 bytes. A zero width never reaches the division, since 0 is below the cap.
			if (ALLOCATE_HEAP_SIZE < width * height) {
				height = ALLOCATE_HEAP_SIZE / width;
				showToastByThread(getString(R.string.msg_save_resize_too_large));
			}
			try {
				// The picture is drawn from its top, so a cut height keeps the top of the page and
				// drops the rest.
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas offScreen = new Canvas(bmp);
				picture.draw(offScreen);
			} catch (OutOfMemoryError e) {
				Log.e(this.getClass().getName(), e.getMessage(), e);
				showToastByThread(getString(R.string.msg_save_fail_too_large));
				return;
			} catch (IllegalArgumentException e) {
				// an empty page (zero width or height) gives no bitmap to save
				showToastByThread(getString(R.string.msg_save_fail));
				return;
			}
		} else {
			// The visible-area path reads the WebView directly; it is reached from the save dialog
			// on the UI thread.
			_webView.buildDrawingCache();
			bmp = _webView.getDrawingCache();
		}

		// A null drawing cache, for example from a view with no size, is reported as a failed
		// save.
		if (bmp != null) {
			try {

				File dest = new File(DIR_SAVE, fileName);
				FileUtils.saveImage(bmp, dest);

				// to show image in gallery.
				MediaScannerNotifier.update(
					SxBrowser.this, dest.getPath());

				String msg = this.getResources().getText(
					R.string.msg_save_success) + "\n" + dest.getAbsolutePath();
				showToastByThread(msg);

			} catch (IOException e) {
				showToastByThread(getString(R.string.msg_save_fail));
			}
			// The bitmap is recycled after a save attempt, whether it worked or not.
			bmp.recycle();
		} else {
			showToastByThread(getString(R.string.msg_save_fail));
		}

		// Only the visible-area path built a drawing cache, so only it releases one.
		if (!all) {
			_webView.destroyDrawingCache();
		}

		System.gc();
	}

	/**
	 * Runs a WebView read on the UI thread, as WebView calls must be, and waits for its result.
	 */
	private <T> T onUiThread(Callable<T> read) {
		// If this runs on the UI thread, runOnUiThread runs the task at once, so get() returns
		// without blocking; from another thread it waits for the main loop.
		FutureTask<T> task = new FutureTask<T>(read);
		runOnUiThread(task);
		try {
			// Any failure or interruption is rethrown unchecked, which ends the calling capture.
			return task.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 保存ダイアログを表示する。
	 */
	private void showSaveDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(SxBrowser.this);
		dialog.setTitle(R.string.menu_save_site_title);
		dialog.setItems(R.array.select_save_format,
			new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialoginterface, int select) {
				// The choice index follows the order of the select_save_format array: HTML,
				// full-page image, visible-area image.
				switch (select) {
					case 0:
						showSaveHtmlDialog();
						break;
					case 1:
						showFullCaptureProgress();
						break;
					case 2:
						capture(false);
						break;

					default:
						// nop
				}
			}

		});

		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	/**
	 * HTML保存ダイアログを表示する。
	 */
	private void showSaveHtmlDialog() {

		// ファイル名入力ダイアログ表示
		final EditText editText = new EditText(SxBrowser.this);
		// The box starts with the name from getSaveFileName, that is the cleaned title or the last
		// URL segment.
		editText.setSingleLine();
		editText.setText(getSaveFileName());

		AlertDialog.Builder dialog = new AlertDialog.Builder(SxBrowser.this);
		dialog.setMessage(R.string.msg_input_filename);
		dialog.setView(editText);
		dialog.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cleaned name is written back into the box, so the worker thread below reads
				// the cleaned text, not the raw input.
				String fileName = convSaveFileName(editText.getText().toString());
				editText.setText(fileName);

				// A blank name shows an error whose OK opens a fresh dialog, prefilled again from
				// the page rather than the typed text.
				if (fileName == null || fileName.trim().length() == 0) {
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(SxBrowser.this);
					errorDialog.setMessage(R.string.msg_empty_filename);
					errorDialog.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showSaveHtmlDialog();
						}

					});
					errorDialog.show();
				} else {
					// The Toast is made here on the UI thread, and the worker only sets its text
					// and shows it.
					final Toast toast = Toast.makeText(SxBrowser.this, "", Toast.LENGTH_SHORT);
					// NotificationUtils処理
		            NotificationUtils.showNotify(SxBrowser.this,
		            		SxBrowser.class,
		            		NOTIFY_ID, R.drawable.icon,
		                    getString(R.string.msg_saving_html),
		                    getString(R.string.app_name),
		                    getString(R.string.msg_saving_html));

					// the window shown now is saved, even if another is shown while the save runs
					final SxWebView webView = _webView;
					Thread thread = new Thread() {

						@Override
						public void run() {

							try {
								// The notification stays up while the download runs and is cleared
								// on success and on IOException.
								HtmlDownloader downloader = new HtmlDownloader();
								downloader.saveWeb(
										webView, DIR_SAVE, editText.getText().toString());
								toast.setText(R.string.msg_save_success);
							} catch (IOException e) {
								toast.setText(R.string.msg_save_fail);
							}

							// NotificationUtils処理
							NotificationUtils.clearNotify(SxBrowser.this, NOTIFY_ID);
							toast.show();

						}
					};
					thread.start();
				}
			}
		});

		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	/**
	 * URL入力ダイアログを表示する。
	 */
	private void showInputUrl() {

		// URL入力ダイアログ表示
		final EditText editText = new EditText(SxBrowser.this);
		editText.setSingleLine();
		// Prefilled with the current URL so it can be edited in place.
		editText.setText(_webView.getUrl());

		AlertDialog.Builder dialog = new AlertDialog.Builder(SxBrowser.this);
		dialog.setMessage(R.string.msg_input_url);
		dialog.setView(editText);
		dialog.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = editText.getText().toString();
				// The text is loaded as typed, with no check or scheme added.
				_webView.loadUrl(url);
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	/**
	 * ウィンドウ移動ボタンのenableを設定する。
	 */
	public void initMoveButton() {
		// Reload and save are turned off for pages loaded from a local file.
		if (_webView.isLoadedFile()) {
			_reloadButton.setEnabled(false);
			_saveButton.setEnabled(false);
		} else {
			_reloadButton.setEnabled(true);
			_saveButton.setEnabled(true);
		}

		// historyに応じて設定
		_backButton.setEnabled(_webView.canGoBack());
		// Back and forward follow the selected window's own history and are set again on each
		// window change.
		_forwardButton.setEnabled(_webView.canGoForward());
	}

	/**
	 * ファイル名で使えない記号類を全角文字へ変換する
	 *
	 * @param src 変換元文字列
	 * @return 変換後文字列
	 */
	private String convSaveFileName(String src) {

		// Each of : / | > < becomes a full-width character, so a title such as a/b:c keeps its
		// look but contains no separator.
		return src.replaceAll(":", "\uff1a")
			.replaceAll("/", "\uff0f")
			.replaceAll("[|]", "\uff5c")
			.replaceAll("[>]", "\uff1e")
			.replaceAll("[<]", "\uff1c");
	}

	/**
	 * 保存ファイル名を取得する。<br />
	 *
	 * @return 保存ファイル名
	 */
	private String getSaveFileName() {

		// A title that is not blank is used, after cleaning; otherwise the name comes from the
		// URL.
		String name = _webView.getTitle();

		if (name != null && name.trim().length() > 0) {
			name = convSaveFileName(name);
		} else {
			// A null URL throws in substring and the method then returns an empty name.
			String url = _webView.getUrl();
			name = "";
			try {
				// Takes the text after the last slash; for a URL ending in /docs/page.html this is
				// page.html.
				name = url.substring(url.lastIndexOf("/") + 1, url.length());
			} catch (Exception e) {
				return name;
			}

			// Drops the last extension, so page.html becomes page and a.b.c becomes a.b; a URL
			// ending in a slash gives an empty name.
			if (name.contains(".")) {
				name = name.substring(0, name.lastIndexOf("."));
			}
		}

		return name;
	}

	/**
	 * 履歴項目のタイトル名を取得する。
	 *
	 * @param item 履歴項目
	 * @return タイトル名
	 */
    private String getTitle(WebHistoryItem item) {
		// The title shown for a history entry comes from TitleConvertor, using both URL and title.
		return TitleConvertor.convert(this, item.getUrl(), item.getTitle());
    }

    /**
	 * WebViewの表示ウィンドウを変換する。
	 *
	 * @param newIndex WebViewのindex
     */
	private void openWindow(final int newIndex) {
		// Switching to an existing window never creates one, so no URL is needed.
		openWindow(newIndex, null);
	}

	/**
	 * WebViewの表示ウィンドウを変換する。<br>
	 * -1は新規ウィンドウ、-2は現在のURLで新規ウィンドウを生成する。
	 *
	 * @param newIndex WebViewのindex
	 * @param url initial URL
	 */
	protected void openWindow(final int newIndex, String url) {
		// A new window is appended and selected; with a URL it opens that page, otherwise the
		// view's default page.
		if (newIndex == WindowList.WINDOW_INDEX_NEW) {
			if (url == null) {
				_webViewList.add(new SxWebView(this));
			} else {
				_webViewList.add(new SxWebView(this, url));
			}
			_webViewIndex = _webViewList.size() - 1;
			changeCurrentWebView(null);
		} else if (newIndex == WindowList.WINDOW_INDEX_COPY) {
			_webViewList.add(new SxWebView(this, _webView.getUrl()));
			_webViewIndex = _webViewList.size() - 1;
			changeCurrentWebView(null);
		} else {
			// Windowの変更
			_webViewIndex = newIndex;
			// newIndex must be within the list; no range check is done here.
			changeCurrentWebView(null);

			// The title is set here only when moving to an existing window.
			setTitle(_webView.getTitle());
		}

		// Every branch then puts the selected view alone into the container and gives the
		// container focus.
		LinearLayout ll = (LinearLayout) findViewById(R.id.web_view_layout);
        ll.removeAllViews();
        // 表示処理
        ll.addView(_webView,
        		new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.FILL_PARENT));
        ll.requestFocus();
	}

	/**
	 * 設定画面を表示する。
	 */
	private void showPreference() {
		// The current URL goes to the settings screen; on return onActivityResult re-applies all
		// settings.
		final Intent intent = new Intent(this, Setting.class);
		intent.putExtra(Setting.INTENT_CURRENT_URL, _webView.getUrl());
		startActivityForResult(intent, ACTIVITY_PREFERENCE);
	}

	/**
	 * ブックマーク一覧を表示する。
	 */
	private void showBookmark() {
		final Intent intent = new Intent(this, FavoritesList.class);
		startActivityForResult(intent, ACTIVITY_FAV_OPEN);
	}	

	/**
	 * ブックマーク保存ダイアログを表示する。
	 */
	private void showAddBookmark() {

		// Bookmarks are not offered for pages loaded from a local file.
		if (!_webView.isLoadedFile()) {
			WindowManager winMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			View view = LayoutInflater.from(this).inflate(R.layout.save_bookmark, null);
			// The dialog content is made as wide as the display so the title and URL fields have
			// room.
			view.setMinimumWidth(winMgr.getDefaultDisplay().getWidth());

			final EditText editTextTitle = (EditText) view.findViewById(R.id.text_title);
			editTextTitle.setText(_webView.getTitle());

			final EditText editTextUrl = (EditText) view.findViewById(R.id.text_url);
			editTextUrl.setText(_webView.getUrl());

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.add_bookmark);
			dialog.setIcon(android.R.drawable.star_big_on);
			// Not cancelable, so the dialog closes only through its OK or cancel button.
			dialog.setCancelable(false);

			dialog.setView(view);
			dialog.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String title = editTextTitle.getText().toString();
							String url = editTextUrl.getText().toString();
							// If either field is empty an error is shown, and its OK reopens the
							// dialog prefilled from the page again, not from the typed text.
							if (StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) {
								AlertDialog.Builder errorDialog = new AlertDialog.Builder(SxBrowser.this);
								errorDialog.setMessage(R.string.msg_empty);
								errorDialog.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										showAddBookmark();
									}

								});
								errorDialog.show();
							} else {
								BookmarkUtils.add(SxBrowser.this, title, url);
								Toast.makeText(SxBrowser.this, R.string.add_bookmark_done, Toast.LENGTH_SHORT).show();
							}
						}
					});

			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.show();

		}
	}

	/**
	 * サブホームページ一覧を表示する。
	 */
	private void showSubHomepage() {
		final List<String> urlList = Setting.getHomeUrlSub(this);

		// With no sub-home pages set, nothing is shown.
		if (urlList.size() > 0) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.setting_homepage_sub);
			dialog.setItems(urlList.toArray(new String[urlList.size()]),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					_webView.loadUrl(urlList.get(which));
				}

			});
			dialog.setNegativeButton(R.string.button_cancel, null);
			dialog.show();
		}
	}

	/**
	 * グーグル検索ダイアログを表示する。
	 */
	private void showGoogleSearchDialog() {

		// 検索キーワード入力ダイアログ表示
		final EditText editText = new EditText(SxBrowser.this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setWidth(_webView.getWidth());

		AlertDialog.Builder dialog = new AlertDialog.Builder(SxBrowser.this);
		dialog.setTitle(R.string.msg_google_search);
		dialog.setMessage(R.string.msg_google_search_notice);
		dialog.setView(editText);
		dialog.setPositiveButton(R.string.button_search,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String keyword = editText.getText().toString();
				// The keyword is URI-encoded, so a b becomes a%20b, and results always open in a
				// new window.
				String url = "http://www.google.com/m/search?q=" + Uri.encode(keyword);
				openWindow(WindowList.WINDOW_INDEX_NEW, url);
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		dialog.show();
	}

	/**
	 * 終了確認を表示する。
	 */
	private void exitConfirm(final boolean finish) {
		// With one window there is nothing to close, so the app exits or hides at once; with more,
		// the user picks close or exit.
		if (_webViewList.size() > 1) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(SxBrowser.this);
			dialog.setTitle(R.string.button_window_close);
			dialog.setItems(R.array.select_close,
				new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						// close
						case 0:
							// After the current window is removed, the index points at the next
							// window, or one past the end if the last was closed.
							closeWindow(_webViewIndex);
							// With three windows, closing index 2 leaves two, so index 2 equals
							// the size and window 1 is shown; closing index 0 shows the window now
							// at 0.
							if (_webViewIndex == _webViewList.size()) {
								openWindow(_webViewIndex - 1);
							} else {
								openWindow(_webViewIndex);
							}
							break;

						// exit
						case 1:
							exit(finish);
							break;

						default:
							break;
					}
				}

			});

			dialog.setNegativeButton(R.string.button_cancel, null);
			dialog.show();
		} else {
			exit(finish);
		}
	}

	/**
	 * アプリ終了処理を行う。
	 *
	 * @param finish trueの場合はexit、falseの場合はhiding
	 */
	private void exit(boolean finish) {
		// finish ends the activity; moveTaskToBack only hides it, keeping the windows and their
		// pages.
		if (finish) {
			finish();
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * クリアデータをチェックする。
	 */
	private void checkClearData() {

		// Each store is cleared only when its setting is on; with both off, WebViewDatabase is not
		// opened.
		boolean clearForm = Setting.isClearForm(this);
		boolean clearPass = Setting.isClearPassword(this);

		if (clearForm || clearPass) {
			WebViewDatabase db = WebViewDatabase.getInstance(this);
			if (clearForm) {
				db.clearFormData();
			}
			if (clearPass) {
				db.clearUsernamePassword();
			}
		}
	}

	/**
	 * 検索ダイアログを表示する。
	 */
	private void showSearchDialog() {

		LayoutInflater inflater = LayoutInflater.from(this);

		final LinearLayout searchView =
			(LinearLayout) inflater.inflate(R.layout.search, null);

		// search view追加
		final LinearLayout webViewLayout = (LinearLayout) findViewById(R.id.web_view_layout);
		// The page takes weight 1 and the find bar weight 0, so the bar sits below at its own
		// height and the page gets the rest.
		webViewLayout.removeAllViews();
		webViewLayout.addView(_webView,
				new LinearLayout.LayoutParams(WC, WC, 1));
		webViewLayout.addView(searchView,
				new LinearLayout.LayoutParams(FP, WC, 0));

		// A non-null field marks the find bar as open, which turns off the key shortcuts in
		// dispatchKeyEvent until clearFind resets it.
		_searchKeywordEditText =
			(EditText) findViewById(R.id.text_keyword);

		// find処理
		Button button = (Button) findViewById(R.id.button_search);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// findAll marks every match; the setFindIsUp call then flags the view as in find
				// mode, and the keyboard is hidden.
				String keyword = _searchKeywordEditText.getText().toString();
				_webView.findAll(keyword);
				setFindIsUp(true);
				InputMethodUtils.hideSoftwareKeyboard(SxBrowser.this, _searchKeywordEditText);
			}
		});

		// find next back
		Button findBackButton = (Button) findViewById(R.id.button_back);
		// Moves to the previous match; findNext(true) in the next handler moves to the next one.
		findBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				_webView.findNext(false);
			}
		});

		// find next forward
		Button findForwardButton = (Button) findViewById(R.id.button_forward);
		findForwardButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				_webView.findNext(true);
			}
		});

		// find close
		Button findCloseButton = (Button) findViewById(R.id.button_close);
		findCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				InputMethodUtils.hideSoftwareKeyboard(SxBrowser.this, _searchKeywordEditText);
				// Clears the matches and the open flag before the bar is removed; only the bar is
				// removed, the page stays.
				clearFind();
				webViewLayout.removeView(searchView);
			}
		});

		_searchKeywordEditText.requestFocus();
	}

	/**
	 * 検索情報を初期化する。
	 */
	private void clearFind() {
		// Does nothing if no find bar is open; changeCurrentWebView also calls this so matches do
		// not stay on a window that is being left.
		if (_searchKeywordEditText != null) {
			setFindIsUp(false);
			_webView.clearMatches();
			_searchKeywordEditText = null;
		}
    }

	/**
	 * FindIsUp flagをセットする。
	 * 
	 * @param val FindIsUp flag
	 */
	public void setFindIsUp(boolean val) {
		try {
			// Looked up by reflection; if the method is missing or fails, the call does nothing.
			Method method = WebView.class.getMethod(
					"setFindIsUp",
					new Class[] {boolean.class});
			method.invoke(_webView, new Object[] {val});
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Handlerを使って別スレッドからToastを表示する。
	 */
	private void showToastByThread(final String msg) {

		// _handler was made in onCreate on the main thread, so the Toast is built and shown there,
		// whatever thread calls this.
		_handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SxBrowser.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Intentからurlを取り出す。
	 *
	 * @param intent intent
	 * @return url
	 */
	private String getUrlFromIntent(Intent intent) {
		String url = null;

        // SEND supplies the URL in the text extra, VIEW in the intent data; any other action gives
        // null.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
        	url = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        	url = intent.getDataString();
        }

        // Leading and trailing spaces are trimmed and case is ignored over the 11 characters of
        // javascript:, so JavaScript:x is dropped as well.
        if (url != null && url.trim().regionMatches(true, 0, "javascript:", 0, 11)) {
        	url = null;
        }

        return url;
	}

	/**
	 * titlebarをタップした時の処理を行う。
	 *
	 * @param type 動作種別
	 */
	private void titlebarTapped(int type) {
		// The values come from the title-bar tap settings; 1 to 6 each map to one action, and any
		// other value does nothing.
		switch (type) {

			// page up
			case 1:
				_webView.pageUp(true);
				break;

			// page down
			case 2:
				_webView.pageDown(true);
				break;

			// URL input
			case 3:
				showInputUrl();
				break;

			// share
			case 4:
				sharePage();
				break;

			// default browser
			case 5:
				showDefaultBrowser();
				break;

			// loading stop
			case 6:
				_webView.stopLoading();
				break;

			default:
				// nothing to do
		}
	}
}
