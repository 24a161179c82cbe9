/*
 * Small text helpers: timestamp strings, blank checks, file-name and host extraction, resource
 * formatting and copying to the clipboard.
 */
package jp.co.weltatia.android.sxbrowser.utils;

import android.content.Context;
import android.text.ClipboardManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    /**
     * Fixed-width, digits-only fields, so stamps made by getDateTimeString sort as text in time
     * order.
     */
    private static final SimpleDateFormat FORMAT_TIME = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");

    public static String getDateTimeString() {
        Date date = new Date(System.currentTimeMillis());
        return FORMAT_TIME.format(date);
    }

    /**
     * Whitespace-only text counts as empty; "  " gives true.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static String getResource(Context context, int resourceId, String[] data) {
        return context.getString(resourceId, data);
    }

    /**
     * Returns the text after the last slash: "/sdcard/a.jpg" gives "a.jpg", and a path ending in
     * '/' gives an empty string.
     */
    public static String getFileName(String path) {
        int pos = path.lastIndexOf('/');

        if (pos == -1) {
            return path;
        }

        return path.substring(pos + 1, path.length());

    }

    public static void copyClipboard(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(text);
    }

    public static String substring(String text, String startWord, String endWord) {
        int startPos = text.indexOf(startWord) + 2;
        int endPos = text.indexOf(endWord, startPos);
        if (endPos == -1) {
            endPos = text.length();
        }
        return text.substring(startPos, endPos);
    }

    public static String getDomainByUrl(String url) {
        return substring(url, "//", "/");
    }
}
