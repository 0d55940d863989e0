/*
 * Reads or changes picture settings for MoviePanelService off the UI thread, then posts a
 * PanelRefresher to the service's main handler. A null request means read, and anything else
 * writes value to that entry. Work happens under the DiagnosticsHelper class lock, and the
 * service's generation counter lets a task quit silently once a newer one has started or the
 * service is destroyed. The device profile chooses between a DisplayController backend and a
 * SettingsStore backend. Any failure turns into an error string for the refresher instead of
 * propagating.
 */
package app.diagnostics;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import info.syvolix.g2svision.DemoOverlayService;
import info.syvolix.g2svision.MoviePanelService;
import info.syvolix.g2svision.R;

public final class PanelControlTask implements Runnable {
    public final MoviePanelService service;
    /**
     * The service generation at creation time; a task whose token no longer matches stops without
     * posting anything.
     */
    public final int token;
    public final SettingEntry request;
    public final int value;
    public final Object extra;

    public PanelControlTask(MoviePanelService service, int token, SettingEntry request, int value, Object extra) {
        this.service = service;
        this.token = token;
        this.request = request;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        String error;
        PqSnapshot pq = null;
        DisplayState display = null;
        try {
            synchronized (DiagnosticsHelper.class) {
                // An early return here also skips the refresher, so a stale or destroyed panel
                // receives no update.
                if (service.destroyed || token != service.generation) {
                    return;
                }

                DeviceProfile brand = service.brandInfo;
                // An unsupported device is treated as a failure, so the refresher receives the
                // localized mp_unavailable text as its error.
                if (!brand.pqSupported || brand.isRealtekStarkOem()) {
                    throw new IllegalStateException(DiagnosticsHelper.localizedString(service, R.string.mp_unavailable));
                }

                // A write needs control access, while a plain read asks only for read access.
                DiagnosticsHelper.requestGrant(service, request == null ? "read" : "control");
                // Requesting access can take a while, so staleness is checked again, together with
                // the overlay permission the panel needs.
                if (service.destroyed || token != service.generation || !Settings.canDrawOverlays(service)) {
                    return;
                }

                if (service.brandInfo.isRockchipSk3()) {
                    DisplayController controller = new DisplayController(service);
                    // This backend fills display and leaves pq null; the other branch does the
                    // opposite.
                    display = request == null ? controller.readState() : MoviePanelService.buildCommand(controller, request, value);
                    // A snapshot is stored only after a write, and only when the restore setting
                    // is on, so plain reads never overwrite it.
                    if (request != null && DiagnosticsHelper.isRestoreEnabled(service)) {
                        DiagnosticsHelper.storeSnapshot(service, DiagnosticsHelper.snapshotFromProps(display));
                    }
                } else {
                    SettingsStore controller = new SettingsStore(service);
                    pq = request == null ? controller.readPqState() : MoviePanelService.buildQuery(controller, request, value);
                    if (request != null) {
                        if (DiagnosticsHelper.isRestoreEnabled(service)) {
                            DiagnosticsHelper.storeSnapshot(service, DiagnosticsHelper.snapshotFromSettings(pq));
                        }
                        // Only sr, demo and side requests start or stop the demo overlay, and only
                        // when the state is not the Realtek one, whose keys never start it.
                        if (!pq.realtekState && (request.key.equals("sr") || request.key.equals("demo") || request.key.equals("side"))) {
                            Intent overlayIntent = new Intent(service, DemoOverlayService.class);
                            // The overlay runs only while both SR and the demo are on; for example
                            // aisrMode 2 with demoState 0 stops it.
                            if (pq.aisrMode > 0 && pq.demoState > 0) {
                                service.startForegroundService(overlayIntent);
                            } else {
                                service.stopService(overlayIntent);
                            }
                        }
                    }
                }
            }
            error = null;
        } catch (Exception exception) {
            // display is cleared on failure, but pq keeps whatever was read before the exception,
            // so the refresher can get both an error and a state.
            display = null;
            error = exception.getMessage() == null ? exception.toString() : exception.getMessage();
            Log.w("G2MoviePanel", "Control/read unavailable", exception);
        }
        // Posted on success and on failure alike, with the token so the refresher can be matched
        // to this run.
        service.mainHandler.post(new PanelRefresher(service, token, error, pq, display, extra));
    }
}
