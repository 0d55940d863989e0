package app.diagnostics;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import info.syvolix.g2svision.DiagnosticActivity;
import info.syvolix.g2svision.MoviePanelSettingsActivity;

/** Mode 0 opens the diagnostics screen, any other mode the movie panel settings. */
public final class ActionClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int mode;

    public ActionClickListener(Activity activity, int mode) { this.activity = activity; this.mode = mode; }

    @Override public void onClick(View view) {
        activity.startActivity(new Intent(activity, mode == 0 ? DiagnosticActivity.class : MoviePanelSettingsActivity.class));
    }
}
