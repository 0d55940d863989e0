/*
 * Plays two roles, and each casts the activity to a different class. As an OptionSupplier it uses
 * the mode to pick a color step, a color reset, an OSD mode or a preset for the index on a
 * RockchipActivity. As a ResultTask it applies the "AisrMode" AI feature for the index on a
 * MainActivity.
 */
package app.diagnostics;

import android.app.Activity;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.RockchipActivity;

public final class IndexedOptionSupplier implements OptionSupplier, ResultTask {
    public final int mode;
    public final Activity activity;
    public final int index;

    @Override public DisplayState get() {
        RockchipActivity rockchip = (RockchipActivity) activity;
        switch (mode) {
            // Color steps move by 5 within 0 to 100, so a stored 3 drops to 0 and a stored 98
            // rises to 100.
            case 0: return rockchip.displayController.setColor(index, Math.max(0, rockchip.settings.colors[index] - 5));
            case 1: return rockchip.displayController.setColor(index, Math.min(100, rockchip.settings.colors[index] + 5));
            case 2: return rockchip.displayController.setColor(index, 50);
            case 3: return rockchip.displayController.setOsdMode(index);
            default: return rockchip.displayController.setPreset(index);
        }
    }

    @Override public PqSnapshot run() throws Exception {return ((MainActivity) activity).settings.applyAiFeature(index, "AisrMode");}

    public IndexedOptionSupplier(Activity activity, int index, int mode) {this.activity = activity; this.index = index; this.mode = mode;}
}
