/*
 * Holds interstitial type codes as int constants; NONE is the only one.
 */
package com.TorbeRo;

/** Ad-service stand-in: the interstitial types; with no ad network there is none. */
final class InterstitialTypes {

    static final int NONE = 0;

    private InterstitialTypes() {
    }
}
