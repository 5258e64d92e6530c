// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK v20 API, not served
// here): the error every load of this stand-in reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
