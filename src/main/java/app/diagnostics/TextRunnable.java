/*
 * Applies a piece of text to a RockchipActivity: mode 0 switches the current tab to it and
 * redraws, and any other mode shows it as a message and refreshes the state.
 */
package app.diagnostics;

import info.syvolix.g2svision.RockchipActivity;

public final class TextRunnable implements Runnable {
    public final int mode;
    public final RockchipActivity activity;
    public final String text;

    public TextRunnable(RockchipActivity activity, String text, int mode) {this.activity = activity; this.text = text; this.mode = mode;}

    @Override public void run() {
        switch (mode) {
            case 0: activity.currentTab = text; activity.refreshUi(); break;
            default: DiagnosticsHelper.showMessage(activity, text); activity.refreshState(); break;
        }
    }
}
