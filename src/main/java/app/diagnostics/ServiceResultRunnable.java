package app.diagnostics;

import static app.diagnostics.DiagnosticsHelper.localizedString;

import android.util.Log;
import android.widget.Toast;

import info.syvolix.g2svision.DemoOverlayService;
import info.syvolix.g2svision.R;

/**
 * Applies an overlay status result on the main thread.
 */
public final class ServiceResultRunnable implements Runnable {
    public final DemoOverlayService service;
    public final int serial;
    public final String error;
    public final boolean restart;

    public ServiceResultRunnable(DemoOverlayService service, int serial, String error, boolean restart) {
        this.service = service;
        this.serial = serial;
        this.error = error;
        this.restart = restart;
    }

    @Override
    public void run() {
        // Results of stale requests or of a destroyed service are ignored.
        if (service.destroyed || serial != service.requestCounter) return;
        // On error the divider is removed, the failure is toasted and the service stops itself.
        if (error != null) {
            DemoOverlayService.pendingAction = error;
            Log.e("G2VisionDemo", error);
            // The field is cleared after removal, so the view is never removed twice.
            if (service.divider != null) { service.windowManager.removeViewImmediate(service.divider); service.divider = null; }
            DemoOverlayService.dividerShown = false;
            Toast.makeText(service, localizedString(service, R.string.access_required), Toast.LENGTH_LONG).show();
            service.stopSelfResult(service.startFlags);
        } else if (restart) {
            try {
                service.showDivider();
                DemoOverlayService.pendingAction = "";
            } catch (Exception e) {
                DemoOverlayService.pendingAction = localizedString(service, R.string.ui_003) + e.getMessage();
                Log.e("G2VisionDemo", DemoOverlayService.pendingAction, e);
            }
            service.mainHandler.postDelayed(service.hideTask, 2000L);
        } else {
            DemoOverlayService.pendingAction = "";
            if (service.divider != null) { service.windowManager.removeViewImmediate(service.divider); service.divider = null; }
            DemoOverlayService.dividerShown = false;
            service.stopSelfResult(service.startFlags);
        }
    }
}
