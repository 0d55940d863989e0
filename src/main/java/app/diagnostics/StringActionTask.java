/*
 * Runs one string-based activity action chosen by mode: switch the UI mode and refresh, open a
 * URL, change the language, handle a selection, or by default open a feature by name.
 */
package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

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
        switch (this.mode) {
            case 0:
                activity.mode = text;
                activity.refreshUi();
                return;
            case 1:
                activity.openUrl(text);
                return;
            case 2:
                // A language change is ignored while a task is busy; otherwise the layout is
                // rebuilt in the new language and the status is queried again.
                if (!activity.busy) {
                    DiagnosticsHelper.setLanguage(activity, text);
                    activity.buildLayout();
                    activity.queryStatus();
                }
                return;
            case 3:
                activity.handleSelection(text);
                return;
            default:
                activity.openFeature(text);
                return;
        }
    }
}
