/*
 * Stand-in for the ad service's MobileAds (not rebuilt here): only the member MainActivity calls,
 * with no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here, unlike the real MobileAds, which initializes the ads SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
