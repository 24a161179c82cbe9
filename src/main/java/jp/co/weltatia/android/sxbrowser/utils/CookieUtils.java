/*
 * Writes name=value cookies into the WebView's shared CookieManager and reads back the cookie
 * string for a URL's host.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.webkit.CookieManager;

import java.util.Date;

public class CookieUtils {

    public static void setCookie(String url, String value) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, value);
    }

    public static void setCookie(String url, String key, String value) {
        setCookie(url, key + "=" + value);
    }

    public static void setCookie(String url, String key, String value, Date expireDate) {
        // Adds an expires attribute in GMT text form.
        setCookie(url, key + "=" + value + "; expires=" + expireDate.toGMTString());
    }

    public static String getCookie(String url) {
        String domain = StringUtils.getDomainByUrl(url);
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(domain);
    }

}
