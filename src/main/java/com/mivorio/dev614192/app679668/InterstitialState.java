/*
 * Int codes for an interstitial ad's states; 0 is INVALID, so an unset int reads as invalid.
 */
package com.mivorio.dev614192.app679668;

/**
 * States of an interstitial ad, as InterstitialHelperBase.getState() reports them.
 */
public final class InterstitialState {

    public static final int INVALID = 0, READY = 1, DISMISSED = 2, COMPLETED = 3;

    private InterstitialState() {
    }
}
