// Stand-in for the ad SDK's full-screen ad (an ad service, not rebuilt). It loads nothing, so
// isLoaded stays false and the app goes on as when no ad fills.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
