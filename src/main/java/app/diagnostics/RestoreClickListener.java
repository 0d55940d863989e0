/*
 * Click handler for the restore buttons, where the constructor used picks the action. The one
 * taking the activity first sets mode 0, which toggles boot restore; the one taking busy first
 * sets mode 1, which starts a MultiTaskRunnable. Both set busy, disable both buttons and show a
 * working message before starting a worker thread, and pass busy and the controller on for
 * reporting back.
 */
package app.diagnostics;

import static app.diagnostics.DiagnosticsHelper.bootRestorePrefs;
import static app.diagnostics.DiagnosticsHelper.localizedString;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import info.syvolix.g2svision.R;

public final class RestoreClickListener implements View.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final boolean[] busy;
    public final Button backupButton;
    public final Button restoreButton;
    public final TextView statusView;
    public final RestoreStatusUpdater controller;

    public RestoreClickListener(Activity activity, boolean[] busy, Button backupButton, Button restoreButton,
                         TextView statusView, RestoreStatusUpdater controller) {
        this.mode = 0;
        this.activity = activity;
        this.busy = busy;
        this.backupButton = backupButton;
        this.restoreButton = restoreButton;
        this.statusView = statusView;
        this.controller = controller;
    }

    public RestoreClickListener(boolean[] busy, Button backupButton, Button restoreButton, TextView statusView,
                         Activity activity, RestoreStatusUpdater controller) {
        this.mode = 1;
        this.busy = busy;
        this.backupButton = backupButton;
        this.restoreButton = restoreButton;
        this.statusView = statusView;
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
        case 0: {
            // The toggle comes from the current enabled flag: when restore is off the worker saves
            // the current settings, and when it is on the worker disables restore.
            boolean want = !bootRestorePrefs(activity).getBoolean("enabled", false);
            busy[0] = true;
            backupButton.setEnabled(false);
            restoreButton.setEnabled(false);
            statusView.setText(localizedString(activity, R.string.restore_working));
            new Thread(new RestoreThreadRunnable(want, activity, busy, controller, statusView), "restore-preferences").start();
            break;
        }
        default:
            busy[0] = true;
            backupButton.setEnabled(false);
            restoreButton.setEnabled(false);
            statusView.setText(localizedString(activity, R.string.restore_working));
            // The work itself runs as a MultiTaskRunnable of kind 1 on its own named thread.
            new Thread(new MultiTaskRunnable(activity, busy, controller, statusView, 1),
                    "restore-schedule").start();
            break;
        }
    }
}
