/*
 * Bundles three background or UI steps, chosen by mode, with untyped arguments whose meaning
 * depends on the mode. Mode 0 asks PixelCopy to copy the diagnostic video view into a bitmap and
 * reports the outcome through a latch. Mode 1 schedules a restore on the calling thread and then
 * hands the outcome to a RestoreStatusUpdater on the UI thread. Any other mode applies a finished
 * check to a RockchipActivity: it stores the new settings, shows any error and moves focus back to
 * the tagged view.
 */
package app.diagnostics;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.View;
import android.widget.TextView;

import info.syvolix.g2svision.DiagnosticActivity;
import info.syvolix.g2svision.RockchipActivity;

import java.util.concurrent.CountDownLatch;

public final class MultiTaskRunnable implements Runnable {
    public final int mode;
    public final Activity activity;
    public final Object first;
    public final Object second;
    public final Object third;

    public MultiTaskRunnable(Activity activity, Object first, Object second, Object third, int mode) {this.activity = activity; this.first = first; this.second = second; this.third = third; this.mode = mode;}

    @Override public void run() {
        switch (mode) {
            case 0: {
                DiagnosticActivity diagnostic = (DiagnosticActivity) activity; CountDownLatch latch = (CountDownLatch) first;
                try {
                    // The latch is released on every path that starts no copy, including an
                    // exception, so a thread waiting on it is not left blocked.
                    if (diagnostic.destroyed) latch.countDown();
                    else PixelCopy.request(diagnostic.videoView, (Bitmap) second, new PixelCopyCallback((int[]) third, latch), diagnostic.handler);
                } catch (Exception exception) { latch.countDown(); }
                break;
            }
            case 1: {
                String failure;
                // A null failure means the restore succeeded; a failure without a message reports
                // the exception itself.
                try { DiagnosticsHelper.scheduleRestore(activity, false); failure = null; } catch (Exception exception) { failure = exception.getMessage() == null ? exception.toString() : exception.getMessage(); }
                activity.runOnUiThread(new RestoreStatusUpdater(activity, (boolean[]) first, (RestoreStatusUpdater) second, failure, (TextView) third, 1));
                break;
            }
            default: {
                RockchipActivity rockchip = (RockchipActivity) activity;
                if (!rockchip.isDestroyed()) {
                    // Clearing checking lets GuardedClickListener pass clicks through again before
                    // the UI is redrawn from the new settings.
                    rockchip.checking = false; rockchip.settings = (DisplayState) first; rockchip.refreshUi();
                    String error = (String) second;
                    if (error != null) rockchip.messageView.setText(rockchip.localize("Ошибка: ", "Помилка: ", "Error: ").concat(error));
                    // Focus returns only to a view that still exists under this tag and is
                    // enabled.
                    if (third != null) { View view = rockchip.getWindow().getDecorView().findViewWithTag(third); if (view != null && view.isEnabled()) view.requestFocus(); }
                }
            }
        }
    }
}
