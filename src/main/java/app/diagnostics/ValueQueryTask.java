package app.diagnostics;

import info.syvolix.g2svision.MainActivity;

/**
 * Calls one settings method chosen by mode: 0 is setFilterMode, 1 is applyAiFeature, any other
 * value is applyAiFeatureRemote. activity.settings must be non-null.
 */
public final class ValueQueryTask implements ResultTask {
    public final int mode;
    public final MainActivity activity;
    public final String text;
    public final int sr;

    public ValueQueryTask(MainActivity activity, String text, int sr, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
        this.sr = sr;
    }

    @Override
    public final PqSnapshot run() throws Exception {
        switch (this.mode) {
            case 0:
                return this.activity.settings.setFilterMode(this.sr, this.text);
            case 1:
                return this.activity.settings.applyAiFeature(this.sr, this.text);
            default:
                return this.activity.settings.applyAiFeatureRemote(this.sr, this.text);
        }
    }
}
