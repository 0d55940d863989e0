/*
 * Refreshes the restore controls on screen. The five-argument constructor sets step 2, which
 * updates the toggle and restore-now buttons and the status text from the shared running flag and
 * saved settings. The six-argument constructor wraps such a refresher; for steps 0 and 1 it clears
 * the running flag, reruns the refresher and appends an error message when one is given.
 * buttonOrTarget and textOrButton hold different types per step, so the casts in run depend on
 * which constructor was used.
 */
package app.diagnostics;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import info.syvolix.g2svision.R;

public final class RestoreStatusUpdater implements Runnable {
    public final int step;
    public final Activity activity;
    /**
     * A one-element array, so this updater and other code holding the same array share one mutable
     * flag.
     */
    public final boolean[] restoreRunning;
    public final Object buttonOrTarget;
    public final Object textOrButton;
    public final TextView statusView;
    public RestoreStatusUpdater(Activity activity, boolean[] restoreRunning, RestoreStatusUpdater restoreTask, String message, TextView statusView, int step) { this.step = step; this.activity = activity; this.restoreRunning = restoreRunning; this.buttonOrTarget = restoreTask; this.textOrButton = message; this.statusView = statusView; }
    public RestoreStatusUpdater(Button toggle, boolean[] restoreRunning, Activity activity, Button restoreNow, TextView status) { step = 2; this.buttonOrTarget = toggle; this.restoreRunning = restoreRunning; this.activity = activity; this.textOrButton = restoreNow; this.statusView = status; }
    @Override public final void run() {
        switch (step) {
            case 0:
                // Nothing is touched once the activity is destroyed, so views of a finished screen
                // are left alone.
                if (this.activity.isDestroyed()) {
                    break;
                } else {
                    // The flag is cleared before the refresher runs so the buttons are re-enabled
                    // in the same pass.
                    this.restoreRunning[0] = false;
                    ((RestoreStatusUpdater) this.buttonOrTarget).run();
                    // With a null message, the status text just set by the refresher stays as it
                    // is.
                    if (this.textOrButton != null) {
                        this.statusView.setText(DiagnosticsHelper.localizedString(this.activity, R.string.restore_error) + ((String) this.textOrButton));
                    }
                    break;
                }
            case 1:
                if (this.activity.isDestroyed()) {
                    break;
                } else {
                    this.restoreRunning[0] = false;
                    ((RestoreStatusUpdater) this.buttonOrTarget).run();
                    if (this.textOrButton != null) {
                        this.statusView.setText(DiagnosticsHelper.localizedString(this.activity, R.string.restore_error) + ((String) this.textOrButton));
                    }
                    break;
                }
            default:
                // restoreRunning[0] is shared with the worker thread; the toggle is disabled while
                // it is set.
                Button restoreToggle = (Button) this.buttonOrTarget;
                restoreToggle.setEnabled(!this.restoreRunning[0]);
                restoreToggle.setText(DiagnosticsHelper.localizedString(this.activity, DiagnosticsHelper.isRestoreEnabled(this.activity) ? R.string.restore_disable : R.string.restore_enable));
                ((Button) this.textOrButton).setText(DiagnosticsHelper.localizedString(this.activity, R.string.restore_now));
                ((Button) this.textOrButton).setEnabled(
                        !this.restoreRunning[0] && DiagnosticsHelper.bootRestorePrefs(this.activity).getBoolean("enabled", false));
                this.statusView.setText(DiagnosticsHelper.restoreStatusText(this.activity));
                break;
        }
    }
}
