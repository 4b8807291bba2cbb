// Stand-in for the ad SDK's ad request (an ad service, not rebuilt): built and passed on, never sent.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
