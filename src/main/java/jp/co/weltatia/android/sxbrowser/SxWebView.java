/*
 * Extends WebView for the browser activity, which must be the Context passed in, because it is
 * cast to SxBrowser and used for settings, progress, dialogs and new windows. Construction
 * configures the settings, clients and listeners, then loads the given URL or the stored home URL.
 * loadSetting reapplies the user agent, text size and zoom-button state from Setting and can be
 * called again after the settings change. Local .jpg images are shown through a generated HTML
 * wrapper in SxBrowser.DIR_TMP, and _currentWindow decides whether this view's load progress
 * reaches the activity.
 */
package jp.co.weltatia.android.sxbrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.co.weltatia.android.sxbrowser.utils.Api7Utils;
import jp.co.weltatia.android.sxbrowser.utils.FileUtils;
import jp.co.weltatia.android.sxbrowser.webkit.CustomClient;
import jp.co.weltatia.android.sxbrowser.webkit.CustomClientAPI8;

/**
 * WebViewの機能をカスタマイズするためのクラスです。
 */
public class SxWebView extends WebView {

    /**
     * Owning activity; both constructors cast the context to it, so any other Context type throws
     * ClassCastException.
     */
    private SxBrowser _parent = null;
    /** オリジナルのユーザーエージェント */
    private static String _orgUserAgent = null;
    /** 現在のＵＲＬ */
    private String _currentUrl = null;
    /** 現在表示が行われいるWebView*/
    private boolean _currentWindow = false;

    /**
     * コンストラクタ
     * @param context {@link SxBrowser}
     */
    public SxWebView(final Context context) {
        super(context);
        _parent = (SxBrowser) context;
        initialize();
    }

    /**
     * コンストラクタ
     * @param context {@link SxBrowser}
     * @param currentUrl 開きたいＵＲＬ
     */
    public SxWebView(final Context context, final String currentUrl) {
        super(context);
        _parent = (SxBrowser) context;
        _currentUrl = currentUrl;

        initialize();
    }

    /**
     * Runs once from each constructor; _currentUrl must be set before it runs, because its last
     * step loads that URL.
     */
    private void initialize() {
        if (_currentUrl == null) {
            // ＵＲＬが指定されていない場合はホームのＵＲＬを使う
            _currentUrl = Setting.getHomeUrl(_parent);
        }
        // JavaScript and built-in zoom start enabled; loadSetting may later hide the zoom buttons.
        super.getSettings().setJavaScriptEnabled(true);
        super.getSettings().setBuiltInZoomControls(true);
        // プラグインを有効化
        super.getSettings().setPluginsEnabled(true);
        // スクロールバーをコンテンツの外側に重ねて表示
        super.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        // API 7 (ECLAIR_MR1) and above gets the extra settings, and API 8 (FROYO) and above gets
        // the API 8 client.
        if (Build.VERSION_CODES.ECLAIR_MR1 <= Build.VERSION.SDK_INT) {
            Api7Utils.setupWebSettings(super.getSettings());
        }

        if (Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT) {
            // UrlLoadingクライアント
            super.setWebViewClient(new CustomClientAPI8(this));
        } else {
            // UrlLoadingクライアント
            super.setWebViewClient(new CustomClient(this));
        }
        // ChromeクライアントでWebViewの進捗具合をステータスバーに表示
        super.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // 表示しているWebViewの時のみ更新
                if (_currentWindow) {
                    // Progress arrives as 0 to 100 and is scaled to the window progress range of 0
                    // to 10000, so 45 becomes 4500.
                    _parent.setProgress(progress * 100);
                }
            }
        });

        // 長押ししたリンクのURLでメニューを表示
        super.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The hit-test extra is null when the press was not on a link or image; that
                // press is left to the default handling, such as text selection.
                final String url = ((WebView) v).getHitTestResult().getExtra();
                if (url == null) {
                    return false;
                }
                showLongPressedDialog(url);
                return true;
            }
        });

        // ダウンロードは外部のアプリに任せる
        super.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                    long contentLength) {
                // Every download is handed to whichever app handles ACTION_VIEW for the URL, and
                // this view saves nothing itself; if no app matches, startActivity throws.
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                _parent.startActivity(intent);
            }
        });

        // This call goes through the loadUrl override below, so a local image opened at start is
        // wrapped as well.
        loadUrl(_currentUrl);
    }

    /**
     * テキスト選択モードを開始します。<br>
     * emulateShiftHeldが呼べない場合はShiftキーの押下を送ります。
     */
    public void selectAndCopyText() {
        // emulateShiftHeld is looked up by reflection; any failure falls back to a synthetic
        // left-Shift key-down dispatched to this view.
        try {
            Method method = WebView.class.getMethod("emulateShiftHeld"); //$NON-NLS-1$
            method.invoke(this);
        } catch (Exception e) {
            KeyEvent shiftPressEvent = new KeyEvent(0,0, KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
            shiftPressEvent.dispatch(this);
        }
    }

    /**
     * 設定をロードします。
     */
    public void loadSetting() {
        // Applies the user agent first, then the text size and zoom-button state, all read fresh
        // from the stored settings on each call.
        initializeUserAgent();
        getSettings().setTextSize(Setting.getFontSize(_parent));
        // ZoomButtonを無効化
        setDisableZoomButton(Setting.isDisableZoomButton(_parent));
    }

    private void initializeUserAgent() {
        // オリジナル
        if (_orgUserAgent == null) {
            _orgUserAgent = super.getSettings().getUserAgentString();
        }
        // 設定画面からユーザーエージェントを上書き
        String userAgent = Setting.getUserAgent(_parent);
        if (userAgent == null) {
            userAgent = _orgUserAgent;
        }
        super.getSettings().setUserAgentString(userAgent);
    }

    /**
     * 設定されたユーザーエージェントをテンポラリとして再設定します。
     * @param selected ユーザーエージェントの選択番号
     */
    public void changeUserAgentTmp(final int selected) {
        // Applies to this view only and stores nothing, so the next loadSetting restores the
        // configured agent.
        String userAgent = Setting.getUserAgentTmp(_parent, selected);
        if (userAgent == null) {
            userAgent = _orgUserAgent;
        }
        super.getSettings().setUserAgentString(userAgent);
    }

    /**
     * ローカルファイル(file:)を開いている場合はtrueを返します。
     * @return true:ローカルファイルを開いている
     */
    public boolean isLoadedFile() {
        return _currentUrl == null || _currentUrl.startsWith("file:"); //$NON-NLS-1$
    }

    /**
     * 画像ファイルを開いた状態であればtrueを返します。
     * @return true:画像ファイル
     */
    public boolean isLoadedImageFile() {
        // Matches the wrappers built by createImageHtml, whose names end in .jpg.html.
        return _currentUrl == null || (_currentUrl.startsWith("file:") && _currentUrl.endsWith(".jpg.html")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * 現在表示されている状態を設定します。
     * @param currentWindow 表示中ならtrue
     */
    public void setCurrentWindow(final boolean currentWindow) {
        // Only a view marked current forwards its progress to the activity; if two views are
        // marked, both report progress.
        this._currentWindow = currentWindow;
    }

    /** {@inheritDoc} */
    @Override
    public void loadUrl(final String url) {
        if (url.startsWith("file:") && url.endsWith(".jpg")) { //$NON-NLS-1$ //$NON-NLS-2$
            setInitialScale(100);
            super.loadUrl(createImageHtml(url));
        } else if(url.startsWith("file://" + SxBrowser.DIR_TMP)) { //$NON-NLS-1$
            String imageUrl = url.substring(0, url.lastIndexOf(".html")); //$NON-NLS-1$
            setInitialScale(100);
            super.loadUrl(createImageHtml(Uri.decode(imageUrl)));
        } else {
            super.loadUrl(url);
        }
    }

    /**
     * 入力欄にフォーカスしている場合はtrueを返します。
     */
    public boolean isFocusEditText() {
        final HitTestResult hitTestResult = super.getHitTestResult();
        // A null hit test result counts as not focused on an input field.
        return hitTestResult != null && hitTestResult.getType() == HitTestResult.EDIT_TEXT_TYPE;
    }

    /**
     * 画像ファイルを表示するHTMLを一時ディレクトリに生成し、そのＵＲＬを返します。<br>
     * HTMLが既に存在する場合は生成しません。生成に失敗した場合は元のＵＲＬを返します。
     * @param url imageファイルのＵＲＬ
     * @return HTMLのＵＲＬ
     */
    private String createImageHtml(final String url) {
        // The name after the last slash becomes both the wrapper name and the image name. The
        // image is looked up in the directory the URL named; a wrapper URL under DIR_TMP names
        // none, so its image is looked up in DIR_SAVE.
        final String fileName = url.substring(url.lastIndexOf("/") + 1, url.length()); //$NON-NLS-1$
        // これが生成する一時ファイル
        final File htmlFile = new File(SxBrowser.DIR_TMP, fileName + ".html"); //$NON-NLS-1$
        // An existing wrapper is reused unchanged, so it keeps the image path from when it was
        // first written.
        if (!htmlFile.exists()) {
            // ファイル名をエンコード
            final String imageDir = url.startsWith("file://" + SxBrowser.DIR_TMP) //$NON-NLS-1$
                    ? "file://" + SxBrowser.DIR_SAVE + "/" : url.substring(0, url.lastIndexOf("/") + 1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // Only the file name is URL-encoded, so a name with spaces or reserved characters
            // still resolves, while the directory part stays as given.
            final String imageSrc = imageDir + Uri.encode(fileName);
            final String html = "<html><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">" + //$NON-NLS-1$
            "<title>" + fileName + "</title>" + //$NON-NLS-1$ //$NON-NLS-2$
            "<body><img src=\"" + imageSrc + "\" /></body></html>"; //$NON-NLS-1$ //$NON-NLS-2$
            // If writing fails, the raw image URL is returned and the caller loads the image
            // directly.
            try {
                FileUtils.saveTextFile(htmlFile, html);
            } catch (IOException e) {
                return url;
            }
        }
        return "file://" + htmlFile.getPath(); //$NON-NLS-1$
    }

    /**
     * Dialog rows come from the select_long_press_link array; only row 0 acts, opening the URL in
     * a new window, and any other row index does nothing.
     */
    private void showLongPressedDialog(final String url) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(_parent);
        dialog.setTitle(url);
        dialog.setItems(R.array.select_long_press_link, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int select) {
                switch (select) {
                case 0:
                    _parent.openWindow(WindowList.WINDOW_INDEX_NEW, url); break;
                default:
                    break;
                }
            }
        });
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.show();
    }

    /**
     * ZoomButtonを無効化します。
     * @param disable true:無効化する
     */
    public void setDisableZoomButton(final boolean disable) {
        if (disable) {
            // デフォルトのZoomButtonを非表示にします。
            // 反射でフィールドを直接変更します。
            try {
                // Sets the private WebSettings field by reflection instead of calling the public
                // setter; any reflection failure, such as the field not existing, leaves built-in
                // zoom on.
                final Field field = WebSettings.class.getDeclaredField("mBuiltInZoomControls"); //$NON-NLS-1$
                field.setAccessible(true);
                field.set(getSettings(), false);
            } catch (Exception e) {
                // 例外が発生したら強制的に表示とします。
                getSettings().setBuiltInZoomControls(true);
            }
        } else {
            // 有効で統一
            getSettings().setBuiltInZoomControls(true);
        }
    }

    /**
     * 現在表示しているURLを返します。
     * @return 現在表示しているページのURL
     */
    public String getCurrentUrl() {
        return _currentUrl;
    }

    /**
     * 現在表示しているURLを設定します。
     * @param url URL
     */
    public void setCurrentUrl(final String url) {
        // Only records the URL and loads nothing, so isLoadedFile and isLoadedImageFile follow
        // whatever the caller records here.
        _currentUrl = url;
    }

    /**
     * 表示中のWebViewの場合はtrueを返します。
     * @return true 表示中
     */
    public boolean isCurrentWindow() {
        return _currentWindow;
    }

    /**
     * 親クラスを返します。
     * @return 親クラス
     */
    public SxBrowser getSxBrowser() {
        return _parent;
    }
}
