package info.syvolix.g2svision;

import app.diagnostics.TaskRunnable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Schedules the boot restore job off the main thread; TaskRunnable mode 5 finishes the broadcast. */
public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        new Thread(new TaskRunnable(context.getApplicationContext(), goAsync(), 5), "boot-restore").start();
    }
}
