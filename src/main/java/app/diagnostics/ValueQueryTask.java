/*
 * Forwards a level and key to one of three SettingsStore calls chosen by mode: 0 setFilterMode, 1
 * applyAiFeature, any other applyAiFeatureRemote. It relies on activity.settings already being
 * set.
 */
package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

public final class ValueQueryTask implements ResultTask {
    public final int mode;
    public final MainActivity activity;
    public final String key;
    public final int level;

    public ValueQueryTask(MainActivity activity, String key, int level, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.key = key;
        this.level = level;
    }

    @Override
    public final PqSnapshot run() throws Exception {
        switch (this.mode) {
            case 0:
                return this.activity.settings.setFilterMode(this.level, this.key);
            case 1:
                return this.activity.settings.applyAiFeature(this.level, this.key);
            default:
                return this.activity.settings.applyAiFeatureRemote(this.level, this.key);
        }
    }
}
