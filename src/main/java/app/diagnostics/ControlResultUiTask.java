/*
 * Applies the result of a ControlCheckTask on the UI thread: it clears busy, sets demoActive from
 * whether an error came back, refreshes the labels and enabled state, and after a successful
 * control request opens an external display activity.
 */
package app.diagnostics;

import android.content.Intent;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.R;

public final class ControlResultUiTask implements Runnable {
    public final MainActivity activity;
    public final String error;
    public final boolean control;

    public ControlResultUiTask(MainActivity activity, String error, boolean control) {
        this.activity = activity;
        this.error = error;
        this.control = control;
    }

    @Override
    public final void run() {
        // When the activity has already been destroyed, its views are not touched and busy stays
        // as it was.
        if (!activity.isDestroyed()) {
            activity.busy = false;
            activity.demoActive = error == null;
            activity.deviceLabel.setText(activity.features.description);
            // A null error means success and shows gb1_ready; otherwise ui_084 is followed by the
            // error text.
            activity.footerText.setText(error == null ? DiagnosticsHelper.localizedString(activity, R.string.gb1_ready)
                    : DiagnosticsHelper.localizedString(activity, R.string.ui_084) + error);
            activity.updateEnabledState();
            // Access is checked once more on the UI thread before the launch; if that check or the
            // activity start throws, demoActive is reset and the error is shown instead.
            if (this.control && error == null) {
                try {
                    DiagnosticsHelper.checkAccess(activity, "control");
                    activity.startActivity(new Intent()
                            .setClassName("com.realtek.slices", "com.realtek.slices.ucl.activity.DisplayActivity"));
                } catch (Exception exception) {
                    activity.demoActive = false;
                    activity.footerText.setText(DiagnosticsHelper.localizedString(activity, R.string.ui_084) + exception.getMessage());
                    activity.updateEnabledState();
                }
            }
        }
    }
}
