package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

/**
 * When run, calls showPreview(row, level, false, 0) with the values captured at construction.
 */
public final class SrApplyTask implements Runnable {
    public final MainActivity activity;
    public final int row;
    public final int level;

    public SrApplyTask(MainActivity activity, int row, int level) {
        this.activity = activity;
        this.row = row;
        this.level = level;
    }

    @Override
    public final void run() {
        activity.showPreview(row, level, false, 0);
    }
}
