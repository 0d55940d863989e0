/*
 * Requests access and then checks it, in control or read form, on the calling thread, then posts a
 * ControlResultUiTask to the UI thread with null on success or the failure text.
 */
package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

public final class ControlCheckTask implements Runnable {
    public final MainActivity activity;
    public final boolean control;

    public ControlCheckTask(MainActivity activity, boolean control) {
        this.activity = activity;
        this.control = control;
    }

    @Override
    public final void run() {
        String error;
        try {
            // Holding the DiagnosticsHelper class lock keeps these grant and access calls from
            // overlapping with the other tasks that take the same lock.
            synchronized (DiagnosticsHelper.class) {
                DiagnosticsHelper.requestGrant(activity, control ? "control" : "read");
                DiagnosticsHelper.checkAccess(activity, control ? "control" : "read");
                error = null;
            }
        } catch (Exception e) {
            // Some exceptions carry no message, so toString gives at least the exception type.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }

        activity.runOnUiThread(new ControlResultUiTask(activity, error, control));
    }
}
