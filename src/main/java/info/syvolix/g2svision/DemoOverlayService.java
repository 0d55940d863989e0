package info.syvolix.g2svision;

import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.DispatchRunnable;
import app.diagnostics.OverlayStatusTask;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that draws the demo divider while AI SR and the demo are both on. Every
 * start, and every 2 s while shown, re-checks the state off the main thread; the newest request
 * id wins.
 */
public final class DemoOverlayService extends Service {
    /** The last error shown on the main screen; empty when the divider is fine. */
    public static volatile String lastError = "";
    public static volatile boolean dividerShown;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final DispatchRunnable recheckTask = new DispatchRunnable(this, 0);
    public volatile boolean destroyed;
    public int requestCounter;
    public int lastStartId;
    public View divider;
    public WindowManager windowManager;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = getSystemService(WindowManager.class);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "demo_overlay", "DEMO", NotificationManager.IMPORTANCE_LOW));
        // The notification's action switches the demo off through scheduleUpdate(true).
        PendingIntent off = PendingIntent.getService(this, 203,
                new Intent(this, DemoOverlayService.class).setAction("DEMO_OFF"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(203, new Notification.Builder(this, "demo_overlay")
                .setSmallIcon(R.drawable.ic_brand_status)
                .setContentTitle("G2 AI VISION · DEMO")
                .setContentText(DiagnosticsHelper.localizedString(this, R.string.mp_demo_help))
                .addAction(new Notification.Action.Builder(null,
                        "DEMO: " + DiagnosticsHelper.localizedString(this, R.string.mp_off), off).build())
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        scheduleUpdate(intent != null && "DEMO_OFF".equals(intent.getAction()));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** With switchOff set the demo is switched off first; the answer is applied by ServiceResultRunnable. */
    public void scheduleUpdate(boolean switchOff) {
        if (destroyed) return;
        mainHandler.removeCallbacks(recheckTask);
        executor.execute(new OverlayStatusTask(this, switchOff, ++requestCounter));
    }

    /** A thin full-height line at the centre of the screen, added once. */
    public void showDivider() {
        if (divider == null) {
            View line = new View(this);
            line.setBackgroundColor(0xFF58E4DB);
            WindowManager.LayoutParams parameters = new WindowManager.LayoutParams(
                    Math.max(2, Math.round(2 * getResources().getDisplayMetrics().density)),
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            parameters.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            parameters.setTitle("G2 AI VISION Demo Divider");
            windowManager.addView(line, parameters);
            divider = line;
        }
        dividerShown = true;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        if (divider != null) {
            windowManager.removeViewImmediate(divider);
            divider = null;
        }
        dividerShown = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
