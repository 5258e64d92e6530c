/*
 * A single shared, stateless callback that takes an Exception and hands it to zzcaa.zzh with an
 * empty message, then returns null.
 */
package app.ads;

import com.google.android.gms.internal.ads.zzcaa;
import com.google.android.gms.internal.ads.zzfqw;

import java.util.List;

public final class ExceptionLogger implements zzfqw {
    public static final ExceptionLogger instance = new ExceptionLogger();

    private ExceptionLogger() {
    }

    @Override
    public final Object apply(Object obj) {
        // The cast throws ClassCastException if anything other than an Exception is passed in.
        Exception exc = (Exception) obj;
        // reading the field makes sure ExamUploader is initialised
        List list = ExamUploader.ENTRIES;
        zzcaa.zzh("", exc);
        return null;
    }
}
