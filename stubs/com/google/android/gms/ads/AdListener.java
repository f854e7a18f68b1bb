/*
 * Stand-in for the ad service's AdListener (not rebuilt here): the callbacks MainActivity overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
