/*
 * Runs one screen action on an activity. Codes 0 to 4 cast the activity to RockchipActivity and
 * start a probe with an IndexedOptionSupplier built from the stored index and a fixed option code.
 * Any other code casts it to MainActivity and shows the item at that index. The action code must
 * match the activity type passed in, or run throws ClassCastException.
 */
package app.diagnostics;

import android.app.Activity;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.RockchipActivity;

public final class ActivityActionRunner implements Runnable {
    public final int action;
    public final Activity activity;
    public final int index;
    public ActivityActionRunner(Activity activity, int index, int action) { this.action = action; this.activity = activity; this.index = index; }
    @Override public final void run() {
        switch (action) {
            // Action codes map to option codes out of order: 0→3, 1→0, 2→2, 3→4, 4→1. For example,
            // action 3 with index 5 runs runProbe(new IndexedOptionSupplier(activity, 5, 4)).
            case 0: {
                final RockchipActivity rockchipActivity = (RockchipActivity) activity;
                rockchipActivity.runProbe(new IndexedOptionSupplier(rockchipActivity, index, 3));
                break;
            }
            case 1: {
                final RockchipActivity rockchipActivity = (RockchipActivity) activity;
                rockchipActivity.runProbe(new IndexedOptionSupplier(rockchipActivity, index, 0));
                break;
            }
            case 2: {
                final RockchipActivity rockchipActivity = (RockchipActivity) activity;
                rockchipActivity.runProbe(new IndexedOptionSupplier(rockchipActivity, index, 2));
                break;
            }
            case 3: {
                final RockchipActivity rockchipActivity = (RockchipActivity) activity;
                rockchipActivity.runProbe(new IndexedOptionSupplier(rockchipActivity, index, 4));
                break;
            }
            case 4: {
                final RockchipActivity rockchipActivity = (RockchipActivity) activity;
                rockchipActivity.runProbe(new IndexedOptionSupplier(rockchipActivity, index, 1));
                break;
            }
            // Any action outside 0 to 4, including negative values, lands here.
            default: {
                ((MainActivity) activity).showItem(index);
                break;
            }
        }
    }
}
