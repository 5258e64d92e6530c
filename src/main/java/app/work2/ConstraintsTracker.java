/*
 * Checks WorkManager work specs against seven constraint controllers for battery, storage and
 * network states, and reports the outcome to a WorkConstraintsCallback. replaceWorkSpecs gives the
 * current specs to each controller and registers this tracker as their callback, and the
 * controllers then report through onConstraintMet and onConstraintNotMet. A met report is filtered
 * through allConstraintsMet, so only ids that no controller still constrains are passed on, while
 * not-met reports are forwarded unfiltered. Every public method holds the same lock.
 */
package app.work2;

import android.content.Context;

import androidx.work.Logger;
import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.controllers.StorageNotLowController;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class ConstraintsTracker implements ConstraintController.OnConstraintUpdatedCallback {

    private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

    private final WorkConstraintsCallback callback;
    private final ConstraintController[] controllers;
    private final Object lock;

    public ConstraintsTracker(Context context, TaskExecutor taskExecutor,
                       WorkConstraintsCallback callback) {
        // The application context lives as long as the process, so the controllers do not keep the
        // caller's context alive.
        Context appContext = context.getApplicationContext();
        this.callback = callback;
        this.controllers = new ConstraintController[]{
                new BatteryChargingController(appContext, taskExecutor),
                new BatteryNotLowController(appContext, taskExecutor),
                new StorageNotLowController(appContext, taskExecutor),
                new NetworkConnectedController(appContext, taskExecutor),
                new NetworkUnmeteredController(appContext, taskExecutor),
                new NetworkNotRoamingController(appContext, taskExecutor),
                new NetworkMeteredController(appContext, taskExecutor)
        };
        // One lock guards controller changes, the checks, and delivery to the callback.
        this.lock = new Object();
    }

    // Passes on the ids whose constraints are all met.
    @Override
    public void onConstraintMet(List workSpecIds) {
        synchronized (lock) {
            List eligibleWorkSpecIds = new ArrayList<>();

            // The unchecked cast needs every element to be a String, or the loop throws
            // ClassCastException.
            for (String workSpecId : (List<String>) workSpecIds) {
                if (allConstraintsMet(workSpecId)) {
                    Logger.get().debug(TAG, String.format(
                            "Constraints met for %s", workSpecId));
                    eligibleWorkSpecIds.add(workSpecId);
                }
            }
            // With a null callback the reports are dropped, though the filtering above still runs.
            if (callback != null) {
                // Called even when no id qualifies, with an empty list.
                callback.onAllConstraintsMet(eligibleWorkSpecIds);
            }
        }
    }

    // Passes on the ids whose constraints are not met.
    @Override
    public void onConstraintNotMet(List workSpecIds) {
        synchronized (lock) {
            if (callback != null) {
                // Ids are forwarded as received; no controller is consulted.
                callback.onAllConstraintsNotMet(workSpecIds);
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
            // Stops at the first controller whose isWorkSpecConstrained call returns true; the result is true only
            // when none does.
            for (ConstraintController controller : controllers) {
                if (controller.isWorkSpecConstrained(workSpecId)) {
                    Logger.get().debug(TAG,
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
            // Three separate passes: every controller gets setCallback(null) before any receives the
            // new specs, and setCallback(this) only after all have them.
            for (ConstraintController controller : controllers) {
                // With callbacks cleared, no controller reports through this tracker while other
                // controllers still hold the old specs.
                controller.setCallback(null);
            }
            for (ConstraintController controller : controllers) {
                controller.replace(workSpecs);
            }
            for (ConstraintController controller : controllers) {
                controller.setCallback(this);
            }
        }
    }

    /**
     * Resets each controller under the same lock as replaceWorkSpecs, so the two never overlap.
     */
    public void reset() {
        synchronized (lock) {
            for (ConstraintController controller : controllers) {
                controller.reset();
            }
        }
    }
}
