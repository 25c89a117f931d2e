package com.TorbeRo;

import android.app.Activity;

/**
 * Ad-service stand-in: no ad network is configured.
 * All checks answer false and preload is empty, so this helper never reports an interstitial as
 * ready or showable.
 */
public final class NullInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected final int getType() {
        return InterstitialTypes.NONE;
    }

    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final void preload() { }

    @Override
    protected final boolean isLoaded(Activity activity) {
        return false;
    }
}
