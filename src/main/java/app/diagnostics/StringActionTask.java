package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

/**
 * Applies a string to the activity; the mode picks UI mode, URL, language, selection or feature.
 */
public final class StringActionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public StringActionTask(MainActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        String value = this.text;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                activity.mode = value;
                activity.refreshUi();
                return;
            case 1:
                activity.openUrl(value);
                return;
            case 2:
                // A language change is dropped, not deferred, while an operation is running.
                if (!activity.busy) {
                    DiagnosticsHelper.setLanguage(activity, value);
                    activity.buildLayout();
                    activity.queryStatus();
                }
                return;
            case 3:
                activity.handleSelection(value);
                return;
            default:
                activity.openFeature(value);
                return;
        }
    }
}
