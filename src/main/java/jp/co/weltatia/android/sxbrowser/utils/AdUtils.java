package jp.co.weltatia.android.sxbrowser.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.weltatia.android.sxbrowser.R;
import jp.co.weltatia.android.sxbrowser.SxBrowser;

public class AdUtils {

    /**
     * Adds the ad view to the top layout unless running in debug mode.
     *
     * @param activity activity containing the top layout
     */
    public static void init(Activity activity) {
        if (SxBrowser._debug) {
            return;
        }
        // Inflated with no parent, so the view gets no layout params from the top layout until
        // addView attaches it.
        View adsLantis = LayoutInflater.from(activity).inflate(R.layout.zalteren, null);
        LinearLayout topLayout = (LinearLayout) activity.findViewById(R.id.topLayout);
        // A layout without a topLayout view simply shows no ad instead of failing.
        if (topLayout != null) {
            topLayout.addView(adsLantis);
        }
    }

}
