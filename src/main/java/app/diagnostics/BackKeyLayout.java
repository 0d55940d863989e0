/*
 * A LinearLayout tied to the panel service that catches Back and Escape before its children see
 * them and asks the service to hide the panel; every other key goes through normal dispatch.
 */
package app.diagnostics;

import android.view.KeyEvent;
import android.widget.LinearLayout;

import info.syvolix.g2svision.MoviePanelService;

public final class BackKeyLayout extends LinearLayout {
    public final MoviePanelService service;

    public BackKeyLayout(final MoviePanelService service) {
        super(service);
        this.service = service;
    }

    @Override
    public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
        // Back or Escape closes the panel on key release
        if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK && keyEvent.getKeyCode() != KeyEvent.KEYCODE_ESCAPE) {
            return super.dispatchKeyEvent(keyEvent);
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            this.service.hidePanel(true);
        }
        // Both the press and the release are consumed, so neither one reaches a child view.
        return true;
    }
}
