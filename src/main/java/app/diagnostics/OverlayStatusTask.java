/*
 * Works out whether the demo divider overlay should be shown, switching the demo off first when
 * switchOff is set. It posts the outcome with its requestId to the service's main handler as a
 * ServiceResultRunnable, which uses the id to drop stale results. The settings are read while
 * holding the DiagnosticsHelper class lock.
 */
package app.diagnostics;

import static app.diagnostics.DiagnosticsHelper.checkAccess;
import static app.diagnostics.DiagnosticsHelper.localizedString;
import static app.diagnostics.DiagnosticsHelper.requestGrant;

import android.provider.Settings;

import info.syvolix.g2svision.DemoOverlayService;
import info.syvolix.g2svision.R;

public final class OverlayStatusTask implements Runnable {
    public final DemoOverlayService service;
    public final boolean switchOff;
    public final int requestId;

    public OverlayStatusTask(DemoOverlayService service, boolean switchOff, int requestId) {
        this.service = service;
        this.switchOff = switchOff;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        String error = null;
        boolean visible = false;
        try {
            synchronized (DiagnosticsHelper.class) {
                // Without switchOff an existing grant is reused; otherwise a new grant is requested.
                try { if (!switchOff) checkAccess(service, "control"); else throw new Exception(); }
                catch (Exception e) { requestGrant(service, "control"); }
                SettingsStore settings = new SettingsStore(service);
                if (switchOff) settings.setDemoEnabled(false);
                PqSnapshot state = settings.readPqState();
                // The divider is wanted only when both values are positive. If the app may not
                // draw overlays, the demo is switched off so the stored state matches what is
                // shown, and a localized error is reported.
                visible = state.aisrMode > 0 && state.demoState > 0;
                if (visible && !Settings.canDrawOverlays(service)) {
                    settings.setDemoEnabled(false);
                    visible = false;
                    error = localizedString(service, R.string.ui_002);
                }
            }
        } catch (Exception e) { error = e.toString(); }
        // Any exception becomes the error as its toString(). The result is posted in every case,
        // so the service always hears back for this request.
        service.mainHandler.post(new ServiceResultRunnable(service, requestId, error, visible));
    }
}
