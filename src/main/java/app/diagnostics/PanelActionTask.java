/*
 * Runs one of four panel actions of MoviePanelService chosen by mode: finishing a pending hide,
 * resetting the control value, hiding the panel, or opening DiagnosticActivity and then hiding the
 * panel.
 */
package app.diagnostics;

import android.content.Intent;

import info.syvolix.g2svision.DiagnosticActivity;
import info.syvolix.g2svision.MoviePanelService;

public final class PanelActionTask implements Runnable {
    public final int mode;
    public final MoviePanelService service;

    public PanelActionTask(MoviePanelService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // The hiding flag is read when the task runs, so removal and stopSelf happen only
                // if the service is still marked as hiding at that time.
                if (service.hiding) {
                    service.removePanel();
                    service.stopSelf();
                }
                return;
            }
            case 1:
                // A null SettingEntry together with value 0 is what this action passes to
                // setControlValue.
                this.service.setControlValue(null, 0);
                return;
            case 2:
                this.service.hidePanel(true);
                return;
            default: {
                // A service can start an activity only in a new task.
                service.startActivity(new Intent(service, DiagnosticActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // The panel is hidden after the activity is started, with false in place of the
                // true used by mode 2.
                service.hidePanel(false);
                return;
            }
        }
    }
}
