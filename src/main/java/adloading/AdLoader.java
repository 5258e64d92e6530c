/*
 * Starts ad loads either on the zzbzp.zzb executor, wrapped in an AdLoadTask, or inline on the
 * calling thread, depending on two flags. An instance also returns a version string from the e3_2
 * client it was built with.
 */
package adloading;

import android.content.Context;

import com.google.android.gms.ads.internal.client.e3_2;
import com.google.android.gms.ads.internal.client.y_2;
import com.google.android.gms.internal.ads.zzbbr;
import com.google.android.gms.internal.ads.zzbdi;
import com.google.android.gms.internal.ads.zzbst;
import com.google.android.gms.internal.ads.zzbzp;

import ads.AdConfig;
import ads.AdKind;

public class AdLoader {

  private final e3_2 client;

  public AdLoader(e3_2 client) {
    this.client = client;
  }

  /** Starts a load without an ad unit id. */
  public static void load(
          Context context, AdKind request, AdConfig listener, LoadCallback loadCallback) {
    // The public entry always passes a null ad unit id, so the load reaches zzbst with a null id.
    loadInternal(context, request, listener, null, loadCallback);
  }

  // Runs on the SDK's background executor when both flags are enabled, otherwise inline.
  private static void loadInternal(
      final Context context,
      final AdKind request,
      final AdConfig listener,
      final String adUnitId,
      final LoadCallback loadCallback) {

    // Called with the context before either flag is read.
    zzbbr.zza(context);
    // If either flag is false, the else branch runs the load on the caller's thread.
    if (((Boolean) zzbdi.zzk.zze()).booleanValue()
        && ((Boolean) y_2.c().zzb(zzbbr.zzkc)).booleanValue()) {
      zzbzp.zzb.execute(
          new AdLoadTask( context, request, listener, adUnitId, loadCallback )
      );
    } else {
      // Same construction as AdLoadTask.run, so both paths hand zzbst the same arguments.
      new zzbst(context, request, listener == null ? null : 
              listener.toInternal(), adUnitId).zzb(loadCallback);
    }
  }

  public String getVersion() {
    // Delegates to the client passed to the constructor.
    return client.a();
  }
}
