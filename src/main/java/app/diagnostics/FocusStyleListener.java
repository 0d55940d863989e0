/*
 * Restyles a button when its focus changes, and on gaining focus runs a per-mode action. The mode
 * fixes both the type that context must have and the type of payload. Mode 0 needs a MainActivity
 * and a Runnable, mode 1 needs a MoviePanelService and a String title, and any other mode needs
 * the activity that provides showDescription and a String description. A mismatch makes the casts
 * throw ClassCastException.
 */
package app.diagnostics;

import android.content.ContextWrapper;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.MoviePanelService;
import info.syvolix.g2svision.R;
import info.syvolix.g2svision.RockchipActivity;

public final class FocusStyleListener implements View.OnFocusChangeListener {
    public final int mode;
    public final ContextWrapper context;
    public final Button button;
    /**
     * Untyped on purpose: a Runnable in mode 0 and a String in the other modes; it may be null in
     * modes 0 and default.
     */
    public final Object payload;

    public FocusStyleListener(ContextWrapper context, Button button, Object payload, int mode) {
        this.mode = mode;
        this.context = context;
        this.button = button;
        this.payload = payload;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // The unfocused stroke and fill are shared by mode 0 and the default mode; only the
        // focused colors differ between them.
        int strokeColor = -13614757;
        int fillColor = -14997184;
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.context;
                GradientDrawable drawable = activity.createButtonBackground(hasFocus ? -15123104 : fillColor,
                        hasFocus ? -11223553 : strokeColor);
                button.setBackground(drawable);
                // Focus lifts the button by 6 dp converted to pixels, and losing focus drops it
                // back to 0.
                button.setElevation(hasFocus ? activity.dpToPx(6.0F) : 0.0F);
                if (hasFocus) {
                    // The Runnable runs on each focus gain, on the thread that delivers focus
                    // events.
                    Runnable onFocus = (Runnable) this.payload;
                    if (onFocus != null) {
                        onFocus.run();
                    }
                }
                return;
            }
            case 1: {
                MoviePanelService service = (MoviePanelService) this.context;
                GradientDrawable drawable = service.createBackground(hasFocus);
                button.setBackground(drawable);
                if (hasFocus) {
                    // The title line is the payload, followed by the localized mp_keys hint on a
                    // second line.
                    service.keysTitle.setText((String) this.payload + "\n" + DiagnosticsHelper.localizedString(service, R.string.mp_keys));
                }
                return;
            }
            default: {
                // The default mode styles the button like mode 0 but with its own focused stroke
                // and no elevation change.
                RockchipActivity activity = (RockchipActivity) this.context;
                GradientDrawable drawable = activity.createButtonBackground(hasFocus ? -15123104 : fillColor,
                        hasFocus ? -11154689 : strokeColor);
                button.setBackground(drawable);
                if (hasFocus) {
                    String description = (String) this.payload;
                    if (description != null) {
                        activity.showDescription(description);
                    }
                }
                return;
            }
        }
    }
}
