/*
 * Fluent builder: set options and a callback, then call build to get a BuildResult.
 */
package app.ads;

import com.google.android.gms.internal.ads.zzcvs;

public interface RequestBuilder {
    RequestBuilder withOptions(zzcvs options);

    RequestBuilder withCallback(RequestCallback callback);

    BuildResult build();
}
