/*
 * Declares what an interstitial-ad helper answers: its type, whether it is enabled, loaded and
 * ready, whether it can show in an activity, and how it preloads. The provider defaults to "none".
 */
package com.TorbeRo;

import android.app.Activity;

/**
 * Ad-service stand-in: what an interstitial-ad helper answers. No ad network is configured, so the
 * helpers never show an ad.
 */
public abstract class InterstitialHelperBase {

    public String getProvider() {
        return "none";
    }

    protected abstract int getType();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isEnabled();

    protected abstract boolean isLoaded(Activity activity);

    protected abstract boolean isReady();

    protected abstract void preload();
}
