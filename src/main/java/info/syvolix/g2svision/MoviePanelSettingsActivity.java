/*
 * Settings screen for the movie panel key. It shows whether overlay permission, the accessibility
 * hook and the key binding are active, and it can record a new key. While capturing is set here
 * and in MoviePanelKeysService, the service lets keys through. dispatchKeyEvent then stores the
 * first allowed key in the "movie_panel_keys" preferences that the service reads. Pausing or
 * destroying the screen clears both flags. refreshStatus rebuilds the status line from system
 * settings and the stored key on create and on resume.
 */
package info.syvolix.g2svision;

import app.diagnostics.ActionClickListener;
import app.diagnostics.ButtonFocusListener;
import app.diagnostics.ClickDispatcher;
import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.SettingsAction;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class MoviePanelSettingsActivity extends Activity {
    public static final int DEFAULT_VALUE = 0;
    public LinearLayout contentLayout;
    public TextView statusText;
    public boolean capturing;
    public int lastKey = -1;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sticky immersive full screen hides the status and navigation bars; a swipe brings them
        // back briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(-16248031);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(dp(38), dp(22), dp(38), dp(22));
        scrollView.addView(contentLayout); setContentView(scrollView);
        addText("G2 AI VISION · BRIGHTLINE", 14, -10364161);
        addText(DiagnosticsHelper.localizedString(this, R.string.movie_entry_title), 25, -1182209);
        addText(DiagnosticsHelper.localizedString(this, R.string.movie_entry_description), 15, -4272671);
        statusText = addText("", 14, -10364161); statusText.setPadding(0, dp(10), 0, dp(10));
        // Each SettingsAction gets its own index, from 0 to 7.
        addButton(R.string.movie_entry_grant, new SettingsAction(this, 0));
        addButton(R.string.movie_entry_preview, new SettingsAction(this, 1));
        addText(DiagnosticsHelper.localizedString(this, R.string.movie_entry_keys_help), 14, -4272671);
        addButton(R.string.movie_entry_capture, new SettingsAction(this, 2));
        addButton(R.string.movie_entry_blue, new SettingsAction(this, 3));
        addButton(R.string.movie_entry_switch, new SettingsAction(this, 4));
        addButton(R.string.movie_entry_accessibility, new SettingsAction(this, 5));
        addText(DiagnosticsHelper.localizedString(this, R.string.movie_entry_privacy), 13, -4272671);
        addText(DiagnosticsHelper.localizedString(this, R.string.movie_entry_commands), 13, -4272671);
        // The text lists an adb command that starts MoviePanelEntryActivity with one of three
        // actions. It is selectable so it can be copied.
        addText("adb shell am start -n " + getPackageName() + "/.MoviePanelEntryActivity -a "
                + "info.syvolix.g2svision.TOGGLE_PANEL\ninfo.syvolix.g2svision.OPEN_PANEL\n"
                + "info.syvolix.g2svision.CLOSE_PANEL", 12, -10364161).setTextIsSelectable(true);
        addButton(R.string.movie_entry_copy, new SettingsAction(this, 6));
        addButton(R.string.movie_entry_back, new SettingsAction(this, 7));
        refreshStatus();
    }

    @Override public void onResume() { super.onResume(); if (statusText != null) refreshStatus(); }
    /**
     * Clearing the static flag matters because the service passes every key through while it is
     * true. lastKey is reset so no key stays swallowed after the screen returns.
     */
    @Override public void onPause() { capturing = false; MoviePanelKeysService.capturing = false; lastKey = -1; super.onPause(); }
    @Override public void onDestroy() { capturing = false; MoviePanelKeysService.capturing = false; super.onDestroy(); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows the repeats and the release of the key that ended capture. For example, the
        // Back press that cancelled capture does not also close the screen when it is released.
        if (event.getKeyCode() == lastKey) {
            if (event.getAction() == KeyEvent.ACTION_UP) lastKey = -1;
            return true;
        }
        if (!capturing) return super.dispatchKeyEvent(event);
        // While capturing, only the first down event of a press is judged. Repeats and releases
        // are consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) return true;
        int code = event.getKeyCode();
        // Back cancels capture without saving anything.
        if (code == KeyEvent.KEYCODE_BACK) {
            capturing = false; MoviePanelKeysService.capturing = false;
            lastKey = code; refreshStatus(); return true;
        }
        // The same range the service accepts: the programmable colour keys and F1-F12.
        if ((code >= KeyEvent.KEYCODE_PROG_RED && code <= KeyEvent.KEYCODE_PROG_BLUE) || (code >= KeyEvent.KEYCODE_F1
                && code <= KeyEvent.KEYCODE_F12)) {
            getSharedPreferences("movie_panel_keys", MODE_PRIVATE).edit()
                    .putInt("key", code).apply();
            capturing = false; MoviePanelKeysService.capturing = false; lastKey = code;
            refreshStatus(); return true;
        }
        // Any other key is refused with a message, and capture stays on.
        statusText.setText(DiagnosticsHelper.localizedString(this, R.string.movie_entry_reserved));
        return true;
    }

    public void startSafely(Intent intent) {
        // startActivity throws ActivityNotFoundException, a RuntimeException, when nothing handles
        // the intent. The user sees a toast instead of a crash.
        try { startActivity(intent); }
        catch (RuntimeException exception) {
            Toast.makeText(this, DiagnosticsHelper.localizedString(this, R.string.movie_entry_failure), Toast.LENGTH_LONG).show();
        }
    }

    public void addButton(int resourceId, Runnable action) {
        Button button = new Button(this); button.setText(DiagnosticsHelper.localizedString(this, resourceId)); button.setTextSize(14);
        button.setAllCaps(false); button.setTextColor(-1182209); button.setPadding(dp(16), dp(5), dp(16), dp(5));
        button.setBackground(roundedBackground(-15390398, -13543820));
        button.setOnFocusChangeListener(new ButtonFocusListener(1));
        button.setOnClickListener(new ClickDispatcher(3, action));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(45)); params.topMargin = dp(7);
        contentLayout.addView(button, params);
    }

    public TextView addText(String value, int textSize, int color) {
        TextView textView = new TextView(this); textView.setText(value); textView.setTextSize(textSize);
        textView.setTextColor(color); contentLayout.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return textView;
    }

    public void refreshStatus() {
        // While capturing, the status text is left as it is.
        if (capturing) return;
        String yes = DiagnosticsHelper.localizedString(this, R.string.movie_entry_on);
        String no = DiagnosticsHelper.localizedString(this, R.string.movie_entry_off);
        boolean enabled = false;
        // This secure setting lists enabled services as flattened component names joined by ':'.
        // Each part is parsed and compared with this app's service.
        String enabledServices = Settings.Secure.getString(getContentResolver(),
                "enabled_accessibility_services");
        if (enabledServices != null) {
            ComponentName service = new ComponentName(this, MoviePanelKeysService.class);
            for (String item : enabledServices.split(":"))
                if (service.equals(ComponentName.unflattenFromString(item))) enabled = true;
        }
        int saved = getSharedPreferences("movie_panel_keys", MODE_PRIVATE).getInt("key", KeyEvent.KEYCODE_PROG_BLUE);
        // A saved key outside the allowed ranges is shown as PROG_BLUE, the same fallback the
        // service uses.
        int configured = (saved >= KeyEvent.KEYCODE_PROG_RED && saved <= KeyEvent.KEYCODE_PROG_BLUE) || (saved >= KeyEvent.KEYCODE_F1
                && saved <= KeyEvent.KEYCODE_F12) ? saved : KeyEvent.KEYCODE_PROG_BLUE;
        statusText.setText(DiagnosticsHelper.localizedString(this, R.string.movie_entry_overlay) + ": " + (Settings.canDrawOverlays(this) ? yes : no)
                + "  ·  " + DiagnosticsHelper.localizedString(this, R.string.movie_entry_hook) + ": " + (enabled ? yes : no)
                + "\n" + DiagnosticsHelper.localizedString(this, R.string.movie_entry_key) + ": " + KeyEvent.keyCodeToString(configured)
                + "  ·  " + DiagnosticsHelper.localizedString(this, R.string.movie_entry_binding) + ": "
                + (getSharedPreferences("movie_panel_keys", MODE_PRIVATE).getBoolean("enabled", false) ? yes : no));
    }

    /**
     * Adding 0.5 before the int cast rounds the result: 45 dp at density 1.5 gives 67.5 + 0.5 =
     * 68.
     */
    public int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Adds a button labelled with this screen's title to another activity's layout. Its bottom
     * margin of 12 is in raw pixels.
     */
    public static void addEntryButton(Activity activity, LinearLayout layout) {
        Button button = new Button(activity); button.setText(DiagnosticsHelper.localizedString(activity, R.string.movie_entry_title)); button.setAllCaps(false);
        button.setTextColor(-1116673); button.setBackground(roundedBackground(-15390398, -12675403));
        button.setOnFocusChangeListener(new ButtonFocusListener(0));
        button.setOnClickListener(new ActionClickListener(activity, 1));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.bottomMargin = 12; layout.addView(button, params);
    }

    /**
     * The radius of 12 and the stroke of 2 are raw pixels, so they do not scale with screen
     * density.
     */
    public static GradientDrawable roundedBackground(int fillColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fillColor);
        drawable.setCornerRadius(12); drawable.setStroke(2, strokeColor); return drawable;
    }
}
