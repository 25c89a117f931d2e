package com.TorbeRo;

import android.content.Context;

/**
 * Ad-service stand-in: no ad network is configured for this app, so there is no ad
 * configuration.
 */
final class AdsConfig {

    private AdsConfig() {
    }

    static AdsConfig get(Context context) {
        return null;
    }
}
