package com.TorbeRo;

import android.app.Activity;

/**
 * Ad-service stand-in: no ad network is configured.
 * Every check returns false and preload does nothing, so this helper never reports an ad as
 * enabled, loaded or showable.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {

    @Override
    public final String getProvider() {
        return "appbrain";
    }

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
    protected final boolean isLoaded(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final void preload() {

    }
}
