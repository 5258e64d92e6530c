/*
 * Runnable that holds one ad load request (context, kind, config, ad unit id and callback) and,
 * when run, builds a zzbst from those values and hands it the callback.
 */
package adloading;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbst;

import ads.AdConfig;
import ads.AdKind;

public final class AdLoadTask implements Runnable{
    public final Context context;
    public final AdKind adRequest;
    public final AdConfig adListener;
    public final String adUnitId;
    public final LoadCallback loadCallback;

    public AdLoadTask(Context context, AdKind adRequest, AdConfig adListener, String adUnitId, LoadCallback loadCallback) {
        this.context = context;
        this.adRequest = adRequest;
        this.adListener = adListener;
        this.adUnitId = adUnitId;
        this.loadCallback = loadCallback;
    }

    /*
     * Runs the task.
     */
    @Override
    public final void run() {
        Context context = this.context;
        AdKind adRequest = this.adRequest;
        AdConfig adListener = this.adListener;
        String adUnitId = this.adUnitId;
        LoadCallback loadCallback = this.loadCallback;
        // A null config reaches zzbst as null, with no toInternal call; otherwise the config's
        // toInternal result is passed.
        new zzbst(context, adRequest, adListener == null ? null : adListener.toInternal(), adUnitId).zzb(loadCallback);
    }
}
