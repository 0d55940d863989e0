/*
 * Applies an OverlayStatusTask result on the service's main thread. An error removes the divider,
 * shows an access toast and stops the service. A visible result shows the divider and schedules a
 * recheck. Otherwise the divider is removed and the service stops. lastError and dividerShown are
 * static and shared with the rest of the overlay service.
 */
package app.diagnostics;

import static app.diagnostics.DiagnosticsHelper.localizedString;

import android.util.Log;
import android.widget.Toast;

import info.syvolix.g2svision.DemoOverlayService;
import info.syvolix.g2svision.R;

public final class ServiceResultRunnable implements Runnable {
    public final DemoOverlayService service;
    public final int requestId;
    public final String error;
    public final boolean visible;

    public ServiceResultRunnable(DemoOverlayService service, int requestId, String error, boolean visible) {
        this.service = service;
        this.requestId = requestId;
        this.error = error;
        this.visible = visible;
    }

    @Override
    public void run() {
        // Results of stale requests or of a destroyed service are ignored.
        if (service.destroyed || requestId != service.requestCounter) return;
        if (error != null) {
            DemoOverlayService.lastError = error;
            Log.e("G2VisionDemo", error);
            // The field is cleared after removal, so the null check skips the view on any later
            // pass.
            if (service.divider != null) { service.windowManager.removeViewImmediate(service.divider); service.divider = null; }
            DemoOverlayService.dividerShown = false;
            Toast.makeText(service, localizedString(service, R.string.access_required), Toast.LENGTH_LONG).show();
            // stopSelfResult stops the service only if lastStartId is still its most recent start
            // id, so a newer start keeps it running.
            service.stopSelfResult(service.lastStartId);
        } else if (visible) {
            try {
                service.showDivider();
                DemoOverlayService.lastError = "";
            } catch (Exception e) {
                DemoOverlayService.lastError = localizedString(service, R.string.ui_003) + e.getMessage();
                Log.e("G2VisionDemo", DemoOverlayService.lastError, e);
            }
            // The recheck is scheduled two seconds later even when showing the divider failed.
            service.mainHandler.postDelayed(service.recheckTask, 2000L);
        } else {
            DemoOverlayService.lastError = "";
            if (service.divider != null) { service.windowManager.removeViewImmediate(service.divider); service.divider = null; }
            DemoOverlayService.dividerShown = false;
            service.stopSelfResult(service.lastStartId);
        }
    }
}
