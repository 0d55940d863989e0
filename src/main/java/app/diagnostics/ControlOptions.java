/*
 * Maps a fixed index to one display-controller change on the activity and returns the DisplayState
 * that call yields. Indexes 1 and 7 step the enhancement rate, and 3 and 4 step the contrast
 * offset ratio, each starting from the value in the activity's settings.
 */
package app.diagnostics;

import info.syvolix.g2svision.RockchipActivity;

public final class ControlOptions implements OptionSupplier {
    public final int index;
    public final RockchipActivity activity;

    public ControlOptions(RockchipActivity activity, int index) {this.index = index; this.activity = activity;}

    @Override public DisplayState get() {
        switch (index) {
            case 0: return activity.displayController.setDoviPriority("video");
            // An unset property 3 reads as -1 and is treated as 5, so this step gives 6; a stored
            // 10 stays at 10 because of the cap.
            case 1: return activity.displayController.setEnhancementRate(Math.min(10, (activity.settings.getIntProperty(3, -1) < 0 ? 5 : activity.settings.getIntProperty(3, -1)) + 1));
            case 2: return activity.displayController.setDoviPreference("dovi-ll");
            // Property 3 here is raised from a default of 50 to 60, capped at 90; the next case
            // lowers it with a floor of 10.
            case 3: return activity.displayController.setContrastOffsetRatio(Math.min(90, activity.settings.getIntProperty(6, 50) + 10));
            case 4: return activity.displayController.setContrastOffsetRatio(Math.max(10, activity.settings.getIntProperty(6, 50) - 10));
            case 5: return activity.displayController.setContrastEnabled(true);
            case 6: return activity.displayController.setDoviPriority("graphic");
            case 7: return activity.displayController.setEnhancementRate(Math.max(0, (activity.settings.getIntProperty(3, -1) < 0 ? 5 : activity.settings.getIntProperty(3, -1)) - 1));
            case 8: return activity.displayController.setContrastEnabled(false);
            default: return activity.displayController.setDoviPreference("dovi");
        }
    }
}
