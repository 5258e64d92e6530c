/*
 * Abstract build result that exposes a pending work future together with its config and request
 * objects.
 */
package app.ads;

import com.google.android.gms.internal.ads.zzdrc;
import com.google.android.gms.internal.ads.zzfhr;

public abstract class BuildResult {
    
    public abstract work.WorkFuture getResult();

    public abstract zzdrc getConfig();

    public abstract zzfhr getRequest();
    
}
