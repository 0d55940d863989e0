package app.diagnostics;

import android.view.View;
import android.widget.Button;

/**
 * Restyles a restore section button on every focus change, passing its corner radius through.
 */
public final class RestoreButtonFocusListener implements View.OnFocusChangeListener {
    public final Button button;
    public final int cornerRadius;
    public RestoreButtonFocusListener(Button button, int cornerRadius) { this.button = button; this.cornerRadius = cornerRadius; }

    @Override
    public void onFocusChange(View view, boolean focused) {
        DiagnosticsHelper.styleButton(button, focused, cornerRadius);
    }
}
