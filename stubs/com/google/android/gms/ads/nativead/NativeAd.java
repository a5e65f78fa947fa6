// Stand-in for Google Mobile Ads (play-services-ads) NativeAd: never loaded by the stand-in.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
