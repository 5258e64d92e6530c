// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads SDK v20
// API, not served here): only the callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
