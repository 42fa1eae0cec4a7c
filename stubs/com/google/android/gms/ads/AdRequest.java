// Stand-in for the Google Mobile Ads library's AdRequest, which no registry here serves (ad
// services are not rebuilt). No ad is ever fetched, so the test devices are only accepted.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
