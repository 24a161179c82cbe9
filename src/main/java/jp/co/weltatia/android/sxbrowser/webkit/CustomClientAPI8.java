/*
 * Adds SSL error handling to CustomClient. It turns the primary error code into an English message
 * and shows a dialog with continue and cancel. Continue tells the handler to proceed and reloads
 * the view. The base-class handler is then called right after the dialog is shown.
 */
package jp.co.weltatia.android.sxbrowser.webkit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import jp.co.weltatia.android.sxbrowser.R;
import jp.co.weltatia.android.sxbrowser.SxWebView;

public class CustomClientAPI8 extends CustomClient {

    public CustomClientAPI8(SxWebView webView) {
        super(webView);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // Kept for any primary error code not matched by the switch.
        String message = "Unknown error";
        switch (error.getPrimaryError()) {
            case SslError.SSL_NOTYETVALID: message = "The certificate is not yet valid"; break;
            case SslError.SSL_EXPIRED:     message = "The certificate has expired"; break;
            case SslError.SSL_IDMISMATCH:  message = "Hostname mismatch"; break;
            case SslError.SSL_UNTRUSTED:   message = "The certificate authority is not trusted"; break;
            case 4:                        message = "The number of different SSL errors"; break;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
        dialog.setTitle(R.string.msg_error_ssl);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
                // Loads the page again now that the handler has been told to proceed.
                view.reload();
            }
        });
        // A null listener means cancel only closes the dialog; the handler is not touched here.
        dialog.setNegativeButton(R.string.button_cancel, null);
        dialog.show();

        super.onReceivedSslError(view, handler, error);
    }

}
