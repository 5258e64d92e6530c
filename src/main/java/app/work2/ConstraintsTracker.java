package app.work2;

import android.content.Context;

import app.work.j_2;

import j1.c_2;
import j1.d_2;
import j1.e_2;
import j1.f_2;
import j1.g_2;
import j1.h_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method holds the same lock, so callbacks, checks and spec replacement never
 * interleave.
 */
public class ConstraintsTracker implements c_2.a_2 {

    private static final String TAG = j_2.f("WorkConstraintsTracker");

    private final ConstraintsCallback callback;
    private final c_2[] controllers;
    private final Object lock;

    public ConstraintsTracker(Context context, o1.a_2 taskExecutor,
                       ConstraintsCallback callback) {
        // Controllers receive the application context, so the passed context is not retained here.
        Context appContext = context.getApplicationContext();
        this.callback = callback;
        this.controllers = new c_2[]{
                new j1.a_2(appContext, taskExecutor),
                new j1.b_2(appContext, taskExecutor),
                new h_2(appContext, taskExecutor),
                new d_2(appContext, taskExecutor),
                new g_2(appContext, taskExecutor),
                new f_2(appContext, taskExecutor),
                new e_2(appContext, taskExecutor)
        };
        this.lock = new Object();
    }

    // Passes on the ids whose constraints are all met.
    @Override
    public void a(List workSpecIds) {
        synchronized (lock) {
            List eligibleWorkSpecIds = new ArrayList<>();

            // allConstraintsMet takes the same lock again; Java monitors are reentrant, so this
            // nesting does not deadlock.
            for (String workSpecId : (List<String>) workSpecIds) {
                if (allConstraintsMet(workSpecId)) {
                    j_2.c().a(TAG, String.format(
                            "Constraints met for %s", workSpecId));
                    eligibleWorkSpecIds.add(workSpecId);
                }
            }
            // The callback is still called with an empty list when no id qualifies, and it runs
            // while the lock is held.
            if (callback != null) {
                callback.f(eligibleWorkSpecIds);
            }
        }
    }

    // Passes on the ids whose constraints are not met.
    @Override
    public void b(List workSpecIds) {
        synchronized (lock) {
            if (callback != null) {
                callback.b(workSpecIds);
            }
        }
    }

    /**
     * Given a {@code workSpecId}, determines if all it's constraints are met.
     *
     * @param workSpecId The work spec id
     * @return {@code true} If all of the constraints are met
     */
    public boolean allConstraintsMet(String workSpecId) {
        synchronized (lock) {
            // Stops at the first controller whose d call returns true; the result is true only
            // when none does.
            for (c_2 controller : controllers) {
                if (controller.d(workSpecId)) {
                    j_2.c().a(TAG,
                            String.format("Work %s constrained by %s", workSpecId,
                                    controller.getClass().getSimpleName()));
                    return false;
                }
            }
            return true;
        }
    }

    public void replaceWorkSpecs(Iterable workSpecs) {
        synchronized (lock) {
            // Three separate passes: every controller gets g(null) before any receives the new
            // specs, and g(this) only after all have them.
            for (c_2 controller : controllers) {
                controller.g(null);
            }
            for (c_2 controller : controllers) {
                controller.e(workSpecs);
            }
            for (c_2 controller : controllers) {
                controller.g(this);
            }
        }
    }

    public void reset() {
        synchronized (lock) {
            for (c_2 controller : controllers) {
                controller.f();
            }
        }
    }
}
