/*
 * A key listener that turns DPAD left and right on one setting row into single steps through the
 * panel service, consuming those keys and leaving all others to normal handling.
 */
package app.diagnostics;

import android.view.KeyEvent;
import android.view.View;

import info.syvolix.g2svision.MoviePanelService;

public final class DpadKeyListener implements View.OnKeyListener {
    public final MoviePanelService panelService;
    public final SettingEntry item;

    public DpadKeyListener(final MoviePanelService panelService, final SettingEntry item) {
        this.panelService = panelService;
        this.item = item;
    }

    @Override
    public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        boolean handled = false;
        // DPAD left/right steps the option once per press
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Acting only on the first down event skips auto-repeat and the release, so holding
            // right still moves exactly one step (direction +1).
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getRepeatCount() == 0) {
                final int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                this.panelService.stepControl(this.item, direction, false);
            }
            // Up and repeat events are consumed as well, so focus never moves sideways off the
            // row.
            handled = true;
        }
        return handled;
    }
}
