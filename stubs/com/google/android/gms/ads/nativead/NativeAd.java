// Stand-in for com.google.android.gms.ads.nativead.NativeAd (Google Mobile Ads SDK v20 API, not
// served here): only the members the app calls. The stand-in AdLoader never fills one.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
