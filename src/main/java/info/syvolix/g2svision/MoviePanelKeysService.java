/*
 * Turns one configured hardware key into a toggle of the movie panel through the accessibility
 * framework. A key counts only when the binding is enabled in the "movie_panel_keys" preferences
 * and the settings screen is not capturing a new key. The first down press stores the code in
 * heldKeyCode and keyState and sends TOGGLE. Every later event with that code is swallowed until
 * its up event clears both markers, so holding the key toggles only once.
 */
package info.syvolix.g2svision;

import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.ValueHolder;

import android.accessibilityservice.AccessibilityService;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

public final class MoviePanelKeysService extends AccessibilityService {
    public static volatile boolean capturing;
    public final ValueHolder keyState = new ValueHolder();
    public int heldKeyCode = -1;

    public MoviePanelKeysService() {
        keyState.value = -1;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // This check runs before the preference checks, so a key rebound in the middle of a press
        // still has its repeats and release consumed.
        if (code == heldKeyCode) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                heldKeyCode = -1;
                keyState.value = -1;
            }
            return true;
        }
        // While the settings screen captures a key, events pass through so that the activity
        // receives them.
        if (capturing) return false;
        SharedPreferences prefs =
                getSharedPreferences("movie_panel_keys", MODE_PRIVATE);
        if (!prefs.getBoolean("enabled", false)) return false;
        int saved = prefs.getInt("key", KeyEvent.KEYCODE_PROG_BLUE);
        // Only the programmable colour keys and F1-F12 can be bound.
        int configured = saved >= KeyEvent.KEYCODE_PROG_RED && saved <= KeyEvent.KEYCODE_PROG_BLUE || saved >= KeyEvent.KEYCODE_F1 && saved <= KeyEvent.KEYCODE_F12
                ? saved : KeyEvent.KEYCODE_PROG_BLUE;
        // Only the first uncancelled down press of the configured key gets past this point.
        // Anything else goes on to other apps.
        if (code != configured
                || event.getAction() != KeyEvent.ACTION_DOWN
                || event.getRepeatCount() != 0
                || event.isCanceled()) return false;

        int action = event.getAction();
        int repeatCount = event.getRepeatCount();
        boolean canceled = event.isCanceled();
        if (action == KeyEvent.ACTION_UP) {
            if (keyState.value == code) {
                keyState.value = -1;
            }
        } else if (action == KeyEvent.ACTION_DOWN && !canceled && repeatCount == 0 && keyState.value != code) {
            keyState.value = code;
            heldKeyCode = code;
            try {
                MoviePanelService.sendAction(this, "TOGGLE");
            } catch (RuntimeException ignored) {
                // heldKeyCode was set before the try, so the rest of this press is still consumed
                // when the panel fails to start.
                Toast.makeText(this, DiagnosticsHelper.localizedString(this, R.string.movie_entry_failure),
                        Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    @Override
    public void onInterrupt() {
        // Clearing both markers lets the next press toggle again, even if the up event never
        // arrived.
        heldKeyCode = -1;
        keyState.value = -1;
    }

    @Override
    public void onDestroy() {
        onInterrupt();
        super.onDestroy();
    }
}
