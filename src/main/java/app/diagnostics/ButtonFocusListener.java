/*
 * A focus listener that gives the view a new rounded background from the settings activity each
 * time focus changes, with the variant choosing which values are used.
 */
package app.diagnostics;

import android.view.View;

import info.syvolix.g2svision.MoviePanelSettingsActivity;

public final class ButtonFocusListener implements View.OnFocusChangeListener {
    public final int variant;

    public ButtonFocusListener(final int variant) {
        this.variant = variant;
    }

    @Override
    public final void onFocusChange(final View view, final boolean focused) {
        switch (this.variant) {
            default: {
                view.setBackground(MoviePanelSettingsActivity.roundedBackground(focused ? -15251359 : -15390398, focused ? -10296577 : -13543820));
                return;
            }
            // Variant 0 differs from every other variant only in the second value it uses while
            // unfocused; the focused pair is the same for all variants.
            case 0: {
                view.setBackground(MoviePanelSettingsActivity.roundedBackground(focused ? -15251359 : -15390398, focused ? -10296577 : -12675403));
                return;
            }
        }
    }
}
