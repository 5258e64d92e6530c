/*
 * Declares one method that returns a WorkFuture from a context, a UUID and a configuration.
 */
package app.work;

import android.content.Context;

import java.util.UUID;

import app.concurrent.WorkFuture;

public interface ConfiguredWorkLauncher {
    WorkFuture create(Context context, UUID id, androidx.work.b_2 configuration);
}
