// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK v20 API, not served
// here): only the callback the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
