/*
 * A self-rescheduling check that runs on the panel service's main handler about once a second
 * while the panel is showing, and hides the panel when the app loses overlay permission.
 */
package app.diagnostics;

import android.provider.Settings;

import info.syvolix.g2svision.MoviePanelService;

public final class OverlayPermissionWatcher implements Runnable {
    public final MoviePanelService panelService;

    public OverlayPermissionWatcher(final MoviePanelService panelService) {
        this.panelService = panelService;
    }

    @Override
    public final void run() {
        if (this.panelService.destroyed) {
            return;
        }
        // Returning without reposting ends the loop for good once the panel is gone or hiding.
        if (panelService.panelLayout == null || panelService.hiding) {
            return;
        }
        // Close the panel once the overlay permission is revoked, otherwise check again in a second
        if (!Settings.canDrawOverlays(panelService)) {
            this.panelService.hidePanel(false);
            return;
        }
        this.panelService.mainHandler.postDelayed(this, 1000L);
    }
}
