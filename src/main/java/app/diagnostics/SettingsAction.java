/*
 * Runs one settings-screen action, chosen by a small integer code, against the settings activity.
 * The actions open system settings pages, start the panel, toggle or reset the stored panel key
 * preferences, enter key-capture mode or copy launch commands to the clipboard. The codes that
 * change preferences call refreshStatus afterwards, so the screen shows the new values.
 */
package app.diagnostics;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import info.syvolix.g2svision.MoviePanelEntryActivity;
import info.syvolix.g2svision.MoviePanelKeysService;
import info.syvolix.g2svision.MoviePanelSettingsActivity;
import info.syvolix.g2svision.R;

public final class SettingsAction implements Runnable {
    public final MoviePanelSettingsActivity activity;
    public final int action;

    public SettingsAction(final MoviePanelSettingsActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // Any code outside 0 to 6, for example 7, closes the activity.
            default: {
                this.activity.finish();
                return;
            }
            case 6: {
                // The clipboard text holds a shell command that starts the entry activity with the
                // toggle action, followed by the open and close action names on lines of their
                // own.
                this.activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("G2 AI VISION", "adb shell am start -n " + this.activity.getPackageName() + "/.MoviePanelEntryActivity -a info.syvolix.g2svision.TOGGLE_PANEL\ninfo.syvolix.g2svision.OPEN_PANEL\ninfo.syvolix.g2svision.CLOSE_PANEL"));
                Toast.makeText(this.activity, DiagnosticsHelper.localizedString(this.activity, R.string.movie_entry_copied), Toast.LENGTH_SHORT).show();
                return;
            }
            case 5: {
                this.activity.startSafely(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                return;
            }
            case 4: {
                final SharedPreferences sharedPreferences = this.activity.getSharedPreferences("movie_panel_keys", Context.MODE_PRIVATE);
                // Flips the enabled flag and treats a missing value as false, so the first press
                // turns it on.
                sharedPreferences.edit().putBoolean("enabled", !sharedPreferences.getBoolean("enabled", false)).apply();
                this.activity.refreshStatus();
                return;
            }
            case 3: {
                // Resets the stored key to the blue key and refreshes the status display.
                this.activity.getSharedPreferences("movie_panel_keys", Context.MODE_PRIVATE).edit().putInt("key", KeyEvent.KEYCODE_PROG_BLUE).apply();
                this.activity.refreshStatus();
                return;
            }
            case 2: {
                // Capture mode is flagged both on this activity and in the keys service's static
                // field, so that both of them see it.
                this.activity.capturing = true;
                MoviePanelKeysService.capturing = true;
                this.activity.statusText.setText(DiagnosticsHelper.localizedString(this.activity, R.string.movie_entry_capture_hint));
                return;
            }
            case 1: {
                // Without overlay permission this opens the permission page instead of the panel;
                // code 0 opens the same page in every case.
                if (!Settings.canDrawOverlays(this.activity)) {
                    this.activity.startSafely(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.activity.getPackageName())));
                }
                else {
                    this.activity.startActivity(new Intent(this.activity, MoviePanelEntryActivity.class).setAction("info.syvolix.g2svision.OPEN_PANEL"));
                }
                return;
            }
            case 0: {
                this.activity.startSafely(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.activity.getPackageName())));
            }
        }
    }
}
