/*
 * Reacts to a change of any key in the watched preferences by running a TaskRunnable of kind 6 for
 * the controller on the activity's UI thread; the key itself is ignored.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.SharedPreferences;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Activity activity;
    public final RestoreStatusUpdater controller;

    public PreferenceChangeListener(Activity activity, RestoreStatusUpdater controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        activity.runOnUiThread(new TaskRunnable(activity, controller, 6));
    }
}
