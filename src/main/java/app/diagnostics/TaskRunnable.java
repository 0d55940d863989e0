/*
 * Carries out small steps selected by mode, where target and payload change type with the mode.
 * Some steps come in pairs: a worker step posts its follow-up to a handler. Mode 0 runs a
 * ThrowingTask and posts mode 1, which unlocks the diagnostic buttons and shows the message. Mode
 * 8 checks and grants a verified update APK and posts mode 9, which opens the package installer.
 * The other modes update status text, step a panel control, finish a broadcast after a restore, or
 * push UpdateManager state to an observing view. Most UI steps first check that their activity or
 * view is still alive.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Button;

import info.syvolix.g2svision.DemoOverlayService;
import info.syvolix.g2svision.DiagnosticActivity;
import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.MoviePanelService;
import info.syvolix.g2svision.R;
import info.syvolix.g2svision.UpdateInstallerProvider;

import java.io.File;

public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;

    public TaskRunnable(Object target, Object payload, int mode) {this.mode = mode; this.target = target; this.payload = payload;}

    @Override public void run() {
        switch (mode) {
            case 0: { ThrowingTask task = (ThrowingTask) payload; DiagnosticActivity activity = (DiagnosticActivity) target;
                String result;
                // Every failure becomes a message, so the UI step below always runs and the
                // buttons are enabled again.
                try { result = task.run(); } catch (Exception e) { result = DiagnosticsHelper.pickLocalized(activity, "Не завершено: ", "Не завершено: ", "Not completed: ") + e.getMessage(); }
                // The result is posted to the activity's handler so that the UI is changed on that
                // handler's thread.
                activity.handler.post(new TaskRunnable(activity, result, 1));
                break; }
            case 1: { DiagnosticActivity activity = (DiagnosticActivity) target; String message = (String) payload;
                if (!activity.destroyed) { activity.running = false; for (Button button : activity.buttons) button.setEnabled(true); activity.statusView.setText(message); }
                break; }
            case 2: { DisplayController controller = (DisplayController) target; String step = (String) payload;
                DiagnosticActivity owner = (DiagnosticActivity) controller.target;
                if (!owner.destroyed) owner.statusView.setText(DiagnosticsHelper.pickLocalized(owner, "Проверка: ", "Перевірка: ", "Checking: ") + step);
                break; }
            case 3: { MainActivity activity = (MainActivity) target;
                // The footer changes only if the profile passed in is still the current one by
                // reference and no operation is busy; otherwise a stale update is dropped.
                PqSnapshot profile = (PqSnapshot) payload; if (activity.isDestroyed() || activity.profile != profile || activity.busy) break;
                // A non-empty lastError takes precedence; otherwise the text shows whether the
                // divider is shown.
                activity.footerText.setText(!DemoOverlayService.lastError.isEmpty() ? DiagnosticsHelper.localizedString(activity, R.string.ui_085) + DemoOverlayService.lastError : DiagnosticsHelper.localizedString(activity, DemoOverlayService.dividerShown ? R.string.ui_086 : R.string.ui_087));
                break; }
            case 4: ((MoviePanelService) target).stepControl((SettingEntry) payload, 1, true); break;
            case 5: { BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) payload;
                // The finally block finishes the PendingResult even if the restore throws, so the
                // broadcast is always completed.
                try { DiagnosticsHelper.scheduleRestore((Context) target, true); } finally { result.finish(); }
                break; }
            case 6: if (!((Activity) target).isDestroyed()) ((RestoreStatusUpdater) payload).run(); break;
            case 7: { UpdateManager manager = (UpdateManager) target; UpdateStatusView view = (UpdateStatusView) payload;
                // A view that has been removed from the observers gets no further updates.
                if (manager.observers.contains(view)) {
                    int state = manager.state; String message = manager.stateDetail;
                    if (!view.closed) { view.state = state; view.message = message; view.refreshStatus(); }
                }
                break; }
            case 8: { DisplayController controller = (DisplayController) payload; UpdateManager manager = (UpdateManager) target;
                Handler handler = manager.handler;
                try {
                    UpdateManifest update = manager.verifiedManifest; File file = manager.verifiedApk;
                    if (update == null || file == null) throw new SecurityException("No verified update");
                    // Both a manifest and an APK must already be verified, and the file is checked
                    // against the manifest again right before access is granted.
                    manager.verifyApk(update, file);
                    // The grant is tied to the manifest's SHA-256 and size, and the content URI it
                    // returns is what the installer receives.
                    Uri uri = UpdateInstallerProvider.grantUpdate(manager.context, file, update.sha256, update.sizeBytes);
                    // State 5 is published with the version name before the installer step is
                    // posted.
                    manager.publishState(5, update.versionName);
                    handler.post(new TaskRunnable(controller, uri, 9));
                } catch (Exception e) {
                    // Any failure revokes every granted URI, sets state 6 and posts
                    // DispatchRunnable kind 1 instead of the installer step.
                    UpdateInstallerProvider.revokeGrant();
                    manager.publishState(6, "");
                    handler.post(new DispatchRunnable(controller, 1));
                }
                break; }
            // The default case is mode 9: the status view comes from the controller's target, and
            // nothing happens once the view is closed or its activity is destroyed.
            default: { UpdateStatusView view = (UpdateStatusView) ((DisplayController) target).target;
                if (!view.closed) {
                    Activity activity = view.activity;
                    if (!activity.isDestroyed()) {
                        Uri uri = (Uri) payload;
                        // The ClipData carries the same URI so the read grant reaches the installer.
                        Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("Verified update", uri));
                        // If no activity can take the intent, the exception is caught and the
                        // status shows that the installer is unavailable instead of the
                        // confirmation prompt.
                        try { activity.startActivity(intent); view.statusText.setText(DiagnosticsHelper.localizedString(activity, R.string.update_confirm)); }
                        catch (Exception e) { view.statusText.setText(DiagnosticsHelper.localizedString(activity, R.string.update_installer_unavailable)); }
                    }
                }
                break; }
        }
    }
}
