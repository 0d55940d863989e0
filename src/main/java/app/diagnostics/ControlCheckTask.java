package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

/**
 * Requests and verifies read or control access on the calling thread, then reports the result on
 * the UI thread.
 */
public final class ControlCheckTask implements Runnable {
    public final MainActivity activity;
    public final boolean control;

    public ControlCheckTask(MainActivity activity, boolean control) {
        this.activity = activity;
        this.control = control;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        boolean control = this.control;
        String error;
        try {
            // This is the same lock the other control tasks hold, so grant requests never overlap.
            synchronized (DiagnosticsHelper.class) {
                DiagnosticsHelper.requestGrant(mainActivity, control ? "control" : "read");
                DiagnosticsHelper.checkAccess(mainActivity, control ? "control" : "read");
                // A null error means both steps succeeded.
                error = null;
            }
        } catch (Exception error2) {
            error = error2.getMessage() == null ? error2.toString() : error2.getMessage();
        }

        mainActivity.runOnUiThread(new ControlResultUiTask(mainActivity, error, control));
    }
}
