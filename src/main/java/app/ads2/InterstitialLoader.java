package app.ads2;

import android.content.Context;

import y3.e_2;
import y3.f_2;

public class InterstitialLoader {
  private boolean testMode;
  private Context context;

  public InterstitialLoader(Context context, Boolean isTestMode) {
    this.testMode = isTestMode;
    this.context = context;
  }

  public void load(NativeAdAdapter adLoadCallback) {
    String AD_UNIT_ID;
    // Test mode selects the test unit id; otherwise the live id is used.
    if (!testMode) {
      AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    } else {
      AD_UNIT_ID = "YOUR_TEST_AD_UNIT_ID";
    }
    e_2.a_2 builder = new e_2.a_2(context, AD_UNIT_ID);

    // The same adapter is registered for both callbacks, which is why NativeAdAdapter implements
    // both types.
    builder.c(adLoadCallback);
    builder.e(adLoadCallback);
    builder.a().a(new f_2.a_2().c());
  }
}
