package com.dexati.adclient;

import android.app.Application;

/**
 * Stand-in for the ad service's client (outside code that is not rebuilt here): it never has an ad
 * to show.
 */
public class AdClient {

    public static boolean shouldShowAd(Application application) {
        return false;
    }

    public static void showAd() {
    }
}
