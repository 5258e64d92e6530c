package app.work;

import android.content.Context;

import java.util.UUID;

import app.concurrent.WorkFuture;

/**
 * Creates the work future for one work item, identified by the given id and described by the spec.
 */
public interface WorkLauncher {
    WorkFuture create(Context context, UUID id, WorkSpec spec);
}
