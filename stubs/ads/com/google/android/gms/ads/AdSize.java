// Stand-in for the ad SDK's banner size (an ad service, not rebuilt): nothing is laid out by it.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
