/*
 * Handles page events for one SxWebView and keeps that view's current URL in step with loads,
 * storing null for about:blank. Only while the view is the current window does it refresh the
 * parent SxBrowser's move buttons and title: the URL when a load starts, the document title when
 * it finishes. mailto and market links are sent to other apps by intent rather than loaded. HTTP
 * auth challenges reuse saved credentials or prompt with a dialog that saves what the user enters.
 * The constructor reads the parent browser from the view, so the view must already be attached to
 * one.
 */
package jp.co.weltatia.android.sxbrowser.webkit;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import jp.co.weltatia.android.sxbrowser.R;
import jp.co.weltatia.android.sxbrowser.SxBrowser;
import jp.co.weltatia.android.sxbrowser.SxWebView;

public class CustomClient extends WebViewClient {

    private static final String URL_BLANK = "about:blank";
    private static final String SCHEMA_MARKET = "market";
    private static final String SCHEMA_MAILTO = "mailto";
    /**
     * Holds the colon, unlike the other two scheme constants, and pairs with the ".jpg.html"
     * suffix in onPageStarted.
     */
    private static final String SCHEMA_FILE = "file:";

    private SxWebView _webView;
    /**
     * Cached once in the constructor; it supplies dialog and toast contexts and the shared title
     * and buttons.
     */
    private SxBrowser _parent;

    public CustomClient(SxWebView webView) {
        super();
        _webView = webView;
        _parent = webView.getSxBrowser();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (_webView.isLoadedImageFile()) {
            // 画像ファイル表示中に画像以外のページへ移る場合はスケールを初期化
            if (!url.startsWith(SCHEMA_FILE) || !url.endsWith(".jpg.html")) {
                _webView.setInitialScale(0);
            }
        }

        // オンページ開始時にURLを控え、Historyボタンの状態を更新
        if (URL_BLANK.equals(url))
            _webView.setCurrentUrl(null);
        else
            _webView.setCurrentUrl(url);

        // Background windows also receive load events; without this check they would overwrite the
        // visible title and buttons.
        if (_webView.isCurrentWindow()) {
            _parent.initMoveButton();
            // The document title is not known yet when loading starts, so the URL stands in until
            // onPageFinished.
            _parent.setTitle(_webView.getCurrentUrl());
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (URL_BLANK.equals(url))
            _webView.setCurrentUrl(null);
        else
            _webView.setCurrentUrl(url);

        if (_webView.isCurrentWindow()) {
            _parent.initMoveButton();
            // Replaces the URL shown at page start with the loaded document's title.
            _parent.setTitle(view.getTitle());
        }

        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean reload = false;

        if (url.startsWith(SCHEMA_MAILTO)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                _webView.getContext().startActivity(intent);
            }
            catch (ActivityNotFoundException ae) {
                // no mail app: the link does nothing
            }
            // Returning true stops the WebView from loading the link itself, so the current page
            // stays whether or not an app was found.
            reload = true;
        }
        else if (url.startsWith(SCHEMA_MARKET)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                _webView.getContext().startActivity(intent);
            }
            catch (ActivityNotFoundException ae) {
                // Unlike mailto, a market link with no handling app gives the user visible
                // feedback.
                Toast.makeText(_parent, R.string.msg_invalid_market, Toast.LENGTH_SHORT).show();
            }
            reload = true;
        }
        else {
            // Other links get the default WebViewClient decision.
            reload = super.shouldOverrideUrlLoading(view, url);
        }

        return reload;
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view,
                                            final HttpAuthHandler handler, final String host, final String realm) {
        // Null when nothing is stored for this host and realm.
        final String[] preData = view.getHttpAuthUsernamePassword(host, realm);
        // Reuses the stored pair without asking, but only when the handler says stored credentials
        // may be used and both parts are present.
        if (handler.useHttpAuthUsernamePassword() && preData != null && preData.length == 2) {
            // 前回と同じ場合は認証データを使いまわす
            handler.proceed(preData[0], preData[1]);
        }
        else {
            // 認証データの入力を促す
            LayoutInflater factory = LayoutInflater.from(_parent);
            // Inflated without a parent because the dialog hosts the view.
            final View v = factory.inflate(R.layout.auth, null);
            final EditText editUser = (EditText) v.findViewById(R.id.text_user);
            final EditText editPass = (EditText) v.findViewById(R.id.text_password);

            if (preData != null && preData.length == 2) {
                // USER,PASSWORDの前回値をセット
                editUser.setText(preData[0]);
                editPass.setText(preData[1]);
            }

            AlertDialog.Builder dlg = new AlertDialog.Builder(_parent);
            dlg.setTitle(_webView.getResources().getString(R.string.auth_title))
                    .setPositiveButton(_webView.getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving the entered pair here is what lets the lookup at the top of
                            // this method reuse it on the next challenge.
                            String username = editUser.getText().toString();
                            String password = editPass.getText().toString();

                            // WebViewに認証データを保持させる
                            view.setHttpAuthUsernamePassword(host, realm, username, password);
                            // Proceed
                            handler.proceed(username, password);
                        }
                    })
                    .setNegativeButton(_webView.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The base WebViewClient implementation cancels the auth request.
                            CustomClient.super.onReceivedHttpAuthRequest(view, handler, host, realm);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Back-key or outside dismissal also cancels, so the request is not
                            // left waiting for an answer.
                            CustomClient.super.onReceivedHttpAuthRequest(view, handler, host, realm);
                        }
                    })
                    .setView(v)
                    .show();
        }

    }

}
