package app.ads2;

/**
 * Combines the AdListener base class with the native ad callback interface so one object serves both
 * loader registrations.
 */
public abstract class NativeAdAdapter extends com.google.android.gms.ads.AdListener implements com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener {
}
