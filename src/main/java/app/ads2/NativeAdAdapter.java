package app.ads2;

/**
 * Combines the y3 base class with the native ad callback interface so one object serves both
 * loader registrations.
 */
public abstract class NativeAdAdapter extends y3.c_2 implements com.google.android.gms.ads.nativead.a_2.c_2 {
}
