/*
 * Turns a numeric action code into one call on MainActivity, as a Runnable so it can be posted or
 * kept as a handler callback; StatusUpdateTask removes such a callback with removeCallbacks. The
 * preview cases read activity.profile, the last PqSnapshot that StatusUpdateTask stored, and fall
 * back to level 1 when none is loaded. The task cases pass a ResultTask, a localized status text
 * and true to runTask. The other cases call navigation, refresh or query methods directly. Cases 1
 * and 15 derive their argument from the current state, so each call flips that setting.
 */
package app.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.R;

/**
 * Dispatches a UI action by mode: each case either updates the status directly or hands a
 * ResultTask and a localized message to runTask.
 */
public final class ActionRunner implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 16 takes the default branch, which does
     * the same as case 0.
     */
    public final int mode;
    public final MainActivity activity;

    public ActionRunner(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PqSnapshot profile = activity.profile;
                // With no profile loaded yet the preview uses level 1; otherwise it uses the
                // current aisrMode unchanged, even 0.
                activity.showPreview(0, profile != null ? profile.aisrMode : 1, false, 0);
                return;
            }
            case 1: {
                PqSnapshot profile = activity.profile;
                // Chooses the direction of the toggle: with no profile or demoState 0 the demo is
                // switched on, while demoState 1 or more switches it off.
                boolean enableDemo = profile == null || profile.demoState == 0;
                // Only switching the demo on needs the overlay permission; when it is missing,
                // ui_057 is shown and the system overlay-permission screen for this package opens,
                // and no task runs in this call.
                if (enableDemo && !Settings.canDrawOverlays(activity)) {
                    activity.footerText.setText(DiagnosticsHelper.localizedString(activity, R.string.ui_057));
                    activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + activity.getPackageName())));
                } else {
                    activity.runTask(new StateQueryTask(activity, enableDemo),
                            DiagnosticsHelper.localizedString(activity, R.string.ui_058), true);
                }
                return;
            }
            case 2: {
                PqSnapshot profile = activity.profile;
                // Unlike cases 4 and 6, the level is not clamped here, so an aisrMode of 0 is
                // passed as 0.
                activity.showPreview(0, profile == null ? 1 : profile.aisrMode, true, -1);
                return;
            }
            // ProcessingTask mode 3 calls setDemoSide(1); case 5 below uses mode 1, which calls
            // setDemoSide(0).
            case 3:
                activity.runTask(new ProcessingTask(activity, 3),
                        DiagnosticsHelper.localizedString(activity, R.string.ui_034), true);
                return;
            case 4: {
                PqSnapshot profile = activity.profile;
                // Math.max keeps the preview level at least 1, for example aisrMode 0 gives 1 and
                // aisrMode 2 stays 2.
                activity.showPreview(0, profile == null ? 1 : Math.max(1, profile.aisrMode), true, 1);
                return;
            }
            case 5:
                activity.runTask(new ProcessingTask(activity, 1),
                        DiagnosticsHelper.localizedString(activity, R.string.ui_036), true);
                return;
            case 6: {
                PqSnapshot profile = activity.profile;
                activity.showPreview(0, profile == null ? 1 : Math.max(1, profile.aisrMode), true, 0);
                return;
            }
            case 7:
                activity.runTask(new ProcessingTask(activity, 2),
                        DiagnosticsHelper.localizedString(activity, R.string.ui_042), true);
                return;
            case 8: {
                PqSnapshot profile = activity.profile;
                // Row 1 is the AIPQ row, so this preview uses aipqMode instead of aisrMode.
                activity.showPreview(1, profile == null ? 1 : profile.aipqMode, false, 0);
                activity.descriptionText.setText(DiagnosticsHelper.localizedString(activity, R.string.ui_043));
                return;
            }
            case 9:
                activity.reloadState(true);
                return;
            case 10:
                activity.openUrl("https://youtu.be/oCvH0v_1I_w");
                return;
            case 11:
                // ProcessingTask mode 4 reaches its default branch, which writes 0 to the three
                // noise filters and rolls them back on failure.
                activity.runTask(new ProcessingTask(activity, 4),
                        DiagnosticsHelper.localizedString(activity, R.string.rtk_saved), true);
                return;
            case 12:
                activity.openFeature("NOISE");
                return;
            case 13:
                activity.openFeature("DLSR");
                return;
            case 14:
                // The ui_083 text is only shown while a task is still marked busy and the activity
                // is alive; otherwise this action does nothing.
                if (activity.busy && !activity.isDestroyed()) {
                    activity.footerText.setText(DiagnosticsHelper.localizedString(activity, R.string.ui_083));
                }
                return;
            case 15: {
                PqSnapshot profile = activity.profile;
                // A missing profile counts as SR off, so the branch below restores the last used
                // mode.
                int currentSr = profile == null ? 0 : profile.aisrMode;
                if (currentSr > 0) {
                    // Saves the active mode before switching it off; for example currentSr 2
                    // stores lastSr 2 and preferredSr stays 0.
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("lastSr", currentSr).apply();
                }
                // Toggle: switch SR off when active, otherwise restore the last used mode
                int preferredSr = 0;
                if (currentSr <= 0) {
                    preferredSr = activity.getPreferences(Context.MODE_PRIVATE).getInt("lastSr", 1);
                    // Keeps a stored value within 1 to 3; a stored 5 or 0 becomes 1.
                    if (preferredSr < 1 || preferredSr > 3) {
                        preferredSr = 1;
                    }
                }
                // preferredSr 0 switches SR off, and 1 to 3 turns it back on with the restored
                // mode.
                activity.runTask(new IndexedOptionSupplier(activity, preferredSr, 5),
                        DiagnosticsHelper.localizedString(activity, R.string.ui_029), true);
                return;
            }
            case 16:
                activity.queryStatus();
                return;
            default: {
                PqSnapshot profile = activity.profile;
                activity.showPreview(0, profile != null ? profile.aisrMode : 1, false, 0);
                return;
            }
        }
    }
}
