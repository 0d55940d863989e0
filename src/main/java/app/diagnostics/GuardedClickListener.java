/*
 * Runs the wrapped action on a click only while the activity's checking flag is false, so clicks
 * made during a running check are dropped.
 */
package app.diagnostics;

import android.view.View;

import info.syvolix.g2svision.RockchipActivity;

public final class GuardedClickListener implements View.OnClickListener {
    public final RockchipActivity activity;
    public final Runnable action;

    public GuardedClickListener(RockchipActivity activity, Runnable action) {this.activity = activity; this.action = action;}

    @Override public void onClick(View view) {if (!activity.checking) action.run();}
}
