/*
 * Worker-thread body for the restore toggle. It either saves the current settings or disables
 * restore, then hands the result to a RestoreStatusUpdater of kind 0 on the UI thread, along with
 * the shared busy flag and status view.
 */
package app.diagnostics;

import static app.diagnostics.DiagnosticsHelper.disableRestore;
import static app.diagnostics.DiagnosticsHelper.saveCurrentSettings;

import android.app.Activity;
import android.widget.TextView;

public final class RestoreThreadRunnable implements Runnable {
    public final boolean backup;
    public final Activity activity;
    public final boolean[] busy;
    public final RestoreStatusUpdater controller;
    public final TextView statusView;

    public RestoreThreadRunnable(boolean backup, Activity activity, boolean[] busy, RestoreStatusUpdater controller, TextView statusView) {
        this.backup = backup;
        this.activity = activity;
        this.busy = busy;
        this.controller = controller;
        this.statusView = statusView;
    }

    @Override
    public void run() {
        String error;
        try {
            error = null;
            if (backup) {
                saveCurrentSettings(activity);
            } else {
                disableRestore(activity);
            }
        } catch (Exception e) {
            // Uses the message when there is one and toString() otherwise, so a failure never
            // reaches the status as a null text.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        // The outcome goes back to the UI thread, with error null on success.
        activity.runOnUiThread(new RestoreStatusUpdater(activity, busy, controller, error, statusView, 0));
    }
}
