/*
 * Small action chosen by kind. Kind 0 calls scheduleUpdate(false) on the overlay service. Any
 * other kind takes the UpdateStatusView kept as the DisplayController's target and shows the
 * localized update error, unless that view is closed or has no status text.
 */
package app.diagnostics;

import static app.diagnostics.DiagnosticsHelper.localizedString;

import info.syvolix.g2svision.DemoOverlayService;
import info.syvolix.g2svision.R;

public final class DispatchRunnable implements Runnable {
    public final int kind; public final Object target;
    public DispatchRunnable(Object target, int kind) { this.kind = kind; this.target = target; }
    @Override public void run() {
        switch (kind) {
            case 0: ((DemoOverlayService) target).scheduleUpdate(false); break;
            default: UpdateStatusView view = (UpdateStatusView) ((DisplayController) target).target; if (!view.closed && view.statusText != null) view.statusText.setText(localizedString(view.activity, R.string.update_error)); break;
        }
    }
}
