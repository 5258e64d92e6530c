package com.melleza.backup;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.List;

/** Test shadow of JobIntentService: keeps the enqueued work for the test to run in order. */
@Implements(className = "androidx.core.app.JobIntentService")
public class JobQueue extends ShadowService {

    /**
     * The list is static so that the static enqueueWork and the test share it. Tests clear it
     * themselves.
     */
    static final List<Object[]> work = new ArrayList<>();

    @Implementation
    protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent intent) {
        // Only the service class and the intent are kept; jobId is dropped.
        work.add(new Object[]{cls, intent});
    }
}
