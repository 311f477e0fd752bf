package com.dexati.adclient;

import android.app.Activity;
import android.app.Application;

/**
 * Stand-in for the ad service's manager (outside code that is not rebuilt here): no ad is ever
 * available, so the screens that ask simply go on.
 */
public class AdManager {

    public static void init(Application application) {
    }

    public static boolean isAdAvailable(Application application) {
        return false;
    }

    public static boolean isExitAdAvailable(Application application) {
        return false;
    }

    public static void showAd() {
    }

    public static void showExitAd(Activity activity) {
    }
}
