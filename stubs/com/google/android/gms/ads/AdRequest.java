// Stand-in for Google Mobile Ads (play-services-ads) AdRequest: carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code of a load that found no ad to serve. Every load of this stand-in ends so. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
