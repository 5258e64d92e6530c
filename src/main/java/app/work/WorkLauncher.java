/*
 * Declares one method that returns a ListenableFuture from a context, a UUID and a WorkSpec.
 */
package app.work;

import android.content.Context;

import java.util.UUID;

import androidx.work.impl.model.WorkSpec;

import com.google.common.util.concurrent.ListenableFuture;

public interface WorkLauncher {
    ListenableFuture create(Context context, UUID id, WorkSpec spec);
}
