package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

/**
 * When run, calls updateStatus(sr, mode, false, 0) with the values captured at construction.
 */
public final class SrApplyTask implements Runnable {
    public final MainActivity activity;
    public final int sr;
    public final int mode;

    public SrApplyTask(MainActivity activity, int sr, int mode) {
        this.activity = activity;
        this.sr = sr;
        this.mode = mode;
    }

    @Override
    public final void run() {
        activity.updateStatus(sr, mode, false, 0);
    }
}
