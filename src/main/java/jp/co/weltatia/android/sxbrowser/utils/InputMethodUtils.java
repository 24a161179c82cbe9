package jp.co.weltatia.android.sxbrowser.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtils {

    /**
     * Hides the soft keyboard shown for the window that holds the view.
     */
    public static void hideSoftwareKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 places no condition on how the keyboard was shown. The token ties the request to
        // the view's window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
