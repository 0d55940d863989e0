/*
 * Maps action codes 0 to 9 to ControlOptions codes and starts a probe with the result on the
 * Rockchip screen. Any other action runs the probe with null.
 */
package app.diagnostics;

import info.syvolix.g2svision.RockchipActivity;

public final class RockchipActionDispatcher implements Runnable {
    public final int action;
    public final RockchipActivity activity;
    public RockchipActionDispatcher(RockchipActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public final void run() {
        switch (action) {
            // The mapping is a permutation in which each option code 0 to 9 appears once; for
            // example action 0 uses option 7 and action 9 uses option 0.
            case 0: activity.runProbe(new ControlOptions(activity, 7)); break;
            case 1: activity.runProbe(new ControlOptions(activity, 1)); break;
            case 2: activity.runProbe(new ControlOptions(activity, 5)); break;
            case 3: activity.runProbe(new ControlOptions(activity, 8)); break;
            case 4: activity.runProbe(new ControlOptions(activity, 4)); break;
            case 5: activity.runProbe(new ControlOptions(activity, 3)); break;
            case 6: activity.runProbe(new ControlOptions(activity, 9)); break;
            case 7: activity.runProbe(new ControlOptions(activity, 2)); break;
            case 8: activity.runProbe(new ControlOptions(activity, 6)); break;
            case 9: activity.runProbe(new ControlOptions(activity, 0)); break;
            default: activity.runProbe(null);
        }
    }
}
