package com.TorbeRo;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad-service stand-in: no ad network is configured, so no content ad is loaded and refreshing
 * does nothing.
 */
final class AdsHelper {

    private AdsHelper() {
    }

    /** Leaves the content-ad layout empty. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
