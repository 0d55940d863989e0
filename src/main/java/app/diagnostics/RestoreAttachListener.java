/*
 * Ties a preference listener to a view's window attachment. On attach it registers the listener on
 * the boot_restore_v1 preferences and runs the status updater once to refresh the display. On
 * detach it unregisters, so preference changes reach the listener only while the view is attached.
 */
package app.diagnostics;

import android.app.Activity;
import android.view.View;

public final class RestoreAttachListener implements View.OnAttachStateChangeListener {
    public final Activity activity;
    public final PreferenceChangeListener listener;
    public final RestoreStatusUpdater restoreTask;
    public RestoreAttachListener(Activity activity, PreferenceChangeListener listener, RestoreStatusUpdater restoreTask) { this.activity = activity; this.listener = listener; this.restoreTask = restoreTask; }
    @Override public final void onViewAttachedToWindow(View view) { activity.getSharedPreferences("boot_restore_v1", Activity.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener); restoreTask.run(); }
    @Override public final void onViewDetachedFromWindow(View view) { activity.getSharedPreferences("boot_restore_v1", Activity.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener); }
}
