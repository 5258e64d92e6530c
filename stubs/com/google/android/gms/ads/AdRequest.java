// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK v20 API, not served
// here): only the members the app calls. No ad server is reached; see AdLoader.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
