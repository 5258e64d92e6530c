/*
 * Builds a Mobile Ads AdLoader for a native ad and picks the test or live ad unit id from the flag
 * given at construction. Both the loaded-ad callback and the ad listener go to the same
 * NativeAdAdapter.
 */
package app.ads2;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

public class InterstitialLoader {
  private boolean testMode;
  private Context context;

  public InterstitialLoader(Context context, Boolean isTestMode) {
    this.testMode = isTestMode;
    this.context = context;
  }

  public void load(NativeAdAdapter adLoadCallback) {
    String AD_UNIT_ID;
    if (!testMode) {
      AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    } else {
      AD_UNIT_ID = "YOUR_TEST_AD_UNIT_ID";
    }
    AdLoader.Builder builder = new AdLoader.Builder(context, AD_UNIT_ID);

    builder.forNativeAd(adLoadCallback);
    builder.withAdListener(adLoadCallback);
    builder.build().loadAd(new AdRequest.Builder().build());
  }
}
