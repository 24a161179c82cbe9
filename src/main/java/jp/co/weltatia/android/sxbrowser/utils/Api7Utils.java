/*
 * Turns on DOM storage in the WebView settings passed in.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.webkit.WebSettings;

public class Api7Utils {

    public static void setupWebSettings(WebSettings setting) {
        setting.setDomStorageEnabled(true);
    }
}
