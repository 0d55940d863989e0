/*
 * Each mode picks a different ValueQueryTask operation and status text: mode 0 uses ValueQueryTask
 * mode 1 with ui_024, mode 1 uses mode 0 with rtk_saved, and any other mode uses mode 2 with
 * rtk_saved. The mode numbers of the two classes do not match one to one, so each mapping has to
 * be changed on both sides together.
 */
package app.diagnostics;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.R;

/**
 * Queues a ValueQueryTask for this key and level through runTask.
 */
public final class SaveModeTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String key;
    public final int level;

    public SaveModeTask(MainActivity activity, String key, int level, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
        this.level = level;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.runTask(new ValueQueryTask(activity, key, level, 1),
                        DiagnosticsHelper.localizedString(activity, R.string.ui_024), true);
                return;
            case 1:
                activity.runTask(new ValueQueryTask(activity, key, level, 0),
                        DiagnosticsHelper.localizedString(activity, R.string.rtk_saved), true);
                return;
            default:
                activity.runTask(new ValueQueryTask(activity, key, level, 2),
                        DiagnosticsHelper.localizedString(activity, R.string.rtk_saved), true);
                return;
        }
    }
}
