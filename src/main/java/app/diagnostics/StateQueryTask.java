/*
 * Switches the demo on or off through the activity's SettingsStore and returns the new state;
 * ActionRunner passes true to enable and false to disable.
 */
package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

public final class StateQueryTask implements ResultTask {
    public final MainActivity activity;
    public final boolean control;

    public StateQueryTask(MainActivity activity, boolean control) {
        this.activity = activity;
        this.control = control;
    }

    @Override
    public final PqSnapshot run() throws Exception {
        return this.activity.settings.setDemoEnabled(this.control);
    }
}
