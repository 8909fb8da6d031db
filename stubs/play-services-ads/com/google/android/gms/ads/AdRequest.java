// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, an ad service that is not served here).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    private final List<String> myTestDevices;

    private AdRequest(List<String> theTestDevices) {
        myTestDevices = theTestDevices;
    }

    public static class Builder {
        private final List<String> myTestDevices = new ArrayList<String>();

        public Builder addTestDevice(String theDeviceId) {
            myTestDevices.add(theDeviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(myTestDevices);
        }
    }
}
