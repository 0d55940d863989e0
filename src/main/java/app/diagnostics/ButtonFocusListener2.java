package app.diagnostics;

import android.view.View;
import android.widget.Button;

/**
 * Restyles the button on every focus change, passing its index through.
 */
public final class ButtonFocusListener2 implements View.OnFocusChangeListener {
    public final Button button;
    public final int index;
    public ButtonFocusListener2(Button button, int index) { this.button = button; this.index = index; }

    @Override
    public void onFocusChange(View view, boolean focused) {
        DiagnosticsHelper.styleButton(button, focused, index);
    }
}
