/*
 * Does both halves of running a ResultTask, chosen by which constructor built it. Mode 1 runs on a
 * worker thread: under the DiagnosticsHelper class lock it requests control access, runs the task
 * and can store a restore snapshot. On failure it builds an error text and tries a plain read
 * instead. It then posts a mode 0 instance to the UI thread. Mode 0 clears the pending follow-up
 * callback, saves the state as activity.profile, starts or stops the demo overlay, records lastSr,
 * refreshes labels and preview, and puts focus back on the view.
 */
package app.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import info.syvolix.g2svision.DemoOverlayService;
import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.R;

public final class StatusUpdateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Handler handler;
    public final ActionRunner followUp;
    /**
     * Holds a PqSnapshot in mode 0 and a ResultTask in mode 1.
     */
    public final Object task;
    public final String text;
    /**
     * Its meaning depends on the mode: in mode 1 it asks for a restore snapshot, and in mode 0 it
     * is true when the control request failed.
     */
    public final boolean flag;
    public final View view;

    public StatusUpdateTask(MainActivity activity, Handler handler, ActionRunner followUp, PqSnapshot task, String text, boolean flag, View view) {
        this.mode = 0;
        this.activity = activity;
        this.handler = handler;
        this.followUp = followUp;
        this.task = task;
        this.text = text;
        this.flag = flag;
        this.view = view;
    }

    public StatusUpdateTask(MainActivity activity, String text, ResultTask task, boolean flag, Handler handler, ActionRunner followUp, View view) {
        this.mode = 1;
        this.activity = activity;
        this.text = text;
        this.task = task;
        this.flag = flag;
        this.handler = handler;
        this.followUp = followUp;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // Removed before the destroyed check, so the follow-up callback never runs after a
                // result has arrived, even for a destroyed activity.
                handler.removeCallbacks(followUp);
                if (!activity.isDestroyed()) {
                    PqSnapshot state = (PqSnapshot) this.task;
                    // Stored even when null, so a failed read clears the cached profile that later
                    // ActionRunner previews read.
                    activity.profile = state;
                    activity.busy = false;
                    activity.footerText.setText(this.text);
                    if (state != null) {
                        try {
                            Intent intent = new Intent(activity, DemoOverlayService.class);
                            if (state.aisrMode > 0 && state.demoState > 0) {
                                activity.startForegroundService(intent);
                            } else {
                                activity.stopService(intent);
                            }
                            // The delayed demo re-check only follows a successful control request
                            if (!this.flag && state.demoState > 0) {
                                handler.postDelayed(new TaskRunnable(activity, state, 3), 900L);
                            }
                        } catch (Exception error) {
                            // Failing to start or stop the overlay only changes the footer text;
                            // the rest of the UI update still runs.
                            activity.footerText.setText(DiagnosticsHelper.localizedString(activity, R.string.ui_088) + error.getMessage());
                            Log.e("G2VisionDemo", "Service start", error);
                        }
                    }
                    activity.deviceLabel.setText(activity.features.description
                            + (state == null ? " \u2022 " + DiagnosticsHelper.localizedString(activity, R.string.ui_089) : ""));
                    if (state != null && state.aisrMode > 0) {
                        // Keeps lastSr current, so toggling SR back on in ActionRunner restores
                        // this mode; 0 is never stored.
                        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("lastSr", state.aisrMode).apply();
                    }
                    activity.updateEnabledState();
                    // The preview is skipped in NR mode and for a triggering view not tagged tab;
                    // AIPQ mode uses row 1 with aipqMode, and any other mode uses row 0 with
                    // aisrMode.
                    if (state != null && !activity.mode.equals("NR") && (view == null || "tab".equals(view.getTag()))) {
                        activity.showPreview(activity.mode.equals("AIPQ") ? 1 : 0,
                                activity.mode.equals("AIPQ") ? state.aipqMode : state.aisrMode, false, 0);
                    }
                    // SYSTEM mode rebuilds the whole UI; otherwise focus returns to the triggering
                    // view only if it is still attached and enabled.
                    if (activity.mode.equals("SYSTEM")) {
                        activity.refreshUi();
                    } else if (view != null && view.isAttachedToWindow() && view.isEnabled()) {
                        view.requestFocus();
                    }
                }
                return;
            }
            default: {
                String text = this.text;
                ResultTask pipeline = (ResultTask) this.task;
                boolean restore = this.flag;
                PqSnapshot state = null;
                boolean controlFailed = false;
                try {
                    // The lock is held for the grant request, the task and the snapshot write
                    // together, so tasks using the same lock cannot run in between.
                    synchronized (DiagnosticsHelper.class) {
                        DiagnosticsHelper.requestGrant(activity, "control");
                        state = pipeline.run();
                        if (restore && DiagnosticsHelper.isRestoreEnabled(activity)) {
                            DiagnosticsHelper.storeSnapshot(activity, DiagnosticsHelper.snapshotFromSettings(state));
                        }
                    }
                } catch (Exception error) {
                    // The success text passed in is replaced, so the footer shows ui_084 followed
                    // by the failure message.
                    text = DiagnosticsHelper.localizedString(activity, R.string.ui_084) + error.getMessage();
                    Log.e("G2Vision", "Control failed", error);
                    controlFailed = true;
                    try {
                        SettingsStore settings = activity.settings;
                        if (settings != null) {
                            // The fallback read lets the UI still show the actual state after a
                            // failed change.
                            state = settings.readPqState();
                        }
                    } catch (Exception ex) {
                        // Dropping the store makes the next ProcessingTask mode 0 create a new
                        // one.
                        activity.settings = null;
                    }
                }
                if (state != null) {
                    Log.i("G2Vision", "AISR=" + state.aisrMode + " AIPQ=" + state.aipqMode + " Color=" + state.aiColor
                            + " Demo=" + state.demoState + " Side=" + state.demoSide
                            + " Info=" + state.aipqEnabled + " Capabilities=" + state.aisrSupported + "," + state.aipqSupported + "," + state.aiColorSupported);
                }
                // controlFailed becomes the flag of the mode 0 instance, which holds back the
                // delayed demo check after a failure.
                activity.runOnUiThread(new StatusUpdateTask(activity, handler, followUp, state, text, controlFailed, view));
                return;
            }
        }
    }
}
