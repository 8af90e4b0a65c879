/*
 * Stand-in for the AppBrain ad SDK, which no registry serves: an ad service is not rebuilt here,
 * so showInterstitial only logs that an interstitial would show.
 */
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {

    private static final AppBrain ADS = new AppBrain();

    public static AppBrain getAds() {
        return ADS;
    }

    public void showInterstitial(Context context) {
        Log.i("AppBrain", "An interstitial would show over " + context.getClass().getName());
    }
}
