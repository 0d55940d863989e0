/*
 * Runs one of three background jobs chosen by kind, and run() casts subject, extra and result to
 * what that kind needs. Kind 0 drains a process's standard output into a byte buffer under a size
 * cap. Kind 1 reapplies a saved snapshot of display controls at boot, verifies it by reading it
 * back, then posts a RestoreJobFinisher to the main thread. Any other kind reads or changes the
 * display state for the activity and hands the outcome to a MultiTaskRunnable on the UI thread.
 * Kind 1 and the default both hold the DiagnosticsHelper class lock, as OverlayStatusTask does, so
 * none of these run at the same time.
 */
package app.diagnostics;

import static app.diagnostics.DiagnosticsHelper.bootRestorePrefs;
import static app.diagnostics.DiagnosticsHelper.checkAccess;
import static app.diagnostics.DiagnosticsHelper.checkNotInterrupted;
import static app.diagnostics.DiagnosticsHelper.isRestoreEnabled;
import static app.diagnostics.DiagnosticsHelper.loadSnapshot;
import static app.diagnostics.DiagnosticsHelper.storeSnapshot;
import static app.diagnostics.DiagnosticsHelper.recordStatus;
import static app.diagnostics.DiagnosticsHelper.requestGrant;
import static app.diagnostics.DiagnosticsHelper.snapshotFromProps;
import static app.diagnostics.DiagnosticsHelper.snapshotFromSettings;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import info.syvolix.g2svision.RestoreJobService;
import info.syvolix.g2svision.RockchipActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTaskRunnable implements Runnable {
    /**
     * The types of subject, extra and result depend on kind, and a wrong type for the chosen kind
     * fails with a ClassCastException inside run().
     */
    public final int kind; public final Object subject; public final Object extra; public final Object result;
    public BackgroundTaskRunnable(Object subject, Object extra, Object result, int kind) { this.kind = kind; this.subject = subject; this.extra = extra; this.result = result; }

    @Override public void run() {
        switch (kind) {
            case 0: {
                Process process = (Process) subject;
                ByteArrayOutputStream output = (ByteArrayOutputStream) extra;
                try (InputStream input = process.getInputStream()) {
                    byte[] chunk = new byte[4096]; int total = 0;
                    // The total is checked before each write, so the buffer never holds more than
                    // 262,144 bytes. With full 4096-byte reads, 64 chunks reach exactly the limit
                    // and are kept, and the 65th throws without being written. The error goes back
                    // through the first slot of the IOException array in result instead of being
                    // thrown.
                    while (true) { int read = input.read(chunk); if (read == -1) break; if ((total += read) > 256 * 1024) throw new IOException("Property limit"); output.write(chunk, 0, read); }
                } catch (IOException e) { ((IOException[]) result)[0] = e; }
                break;
            }
            case 1: {
                RestoreJobService service = (RestoreJobService) subject;
                AtomicBoolean cancelled = (AtomicBoolean) extra;
                JobParameters params = (JobParameters) result;
                boolean retry = false;
                synchronized (DiagnosticsHelper.class) {
                    // When restore is off or the job is already cancelled, nothing is applied and
                    // retry stays false, but the finisher is still posted below.
                    if (bootRestorePrefs(service).getBoolean("enabled", false) && !cancelled.get()) {
                        SharedPreferences counters = service.getSharedPreferences("boot_restore_v1", Context.MODE_PRIVATE);
                        int attempts = counters.getInt("attempts", 0) + 1;
                        // commit() writes synchronously, so this attempt is counted before any
                        // restore step can fail, and the retry decision below depends on that
                        // count.
                        service.getSharedPreferences("boot_restore_v1", Context.MODE_PRIVATE).edit().putInt("attempts", attempts).commit();
                        try {
                            LinkedHashMap<String, String> desired = loadSnapshot(service);
                            checkNotInterrupted(cancelled);
                            requestGrant(service, "control");
                            DisplayController props = DeviceProfile.detect().isRockchipSk3() ? new DisplayController(service) : null;
                            SettingsStore settings = props == null ? new SettingsStore(service) : null;
                            Map<String, String> before = props == null ? snapshotFromSettings(settings.readPqState()) : snapshotFromProps(props.readState());
                            Log.i("G2Restore", "Before=" + before + " desired=" + desired);
                            // Thrown as IllegalArgumentException so that it is recorded as invalid
                            // and never retried.
                            if (!before.keySet().containsAll(desired.keySet())) throw new IllegalArgumentException("Saved controls are no longer available");
                            ArrayList<String> keys = new ArrayList<>(desired.keySet());
                            // The mode is applied first, the other controls after it.
                            if (keys.remove("mode")) keys.add(0, "mode");
                            for (String key : keys) {
                                checkNotInterrupted(cancelled);
                                // before is replaced after every write, so each later key is
                                // compared with the state the previous write left, and keys
                                // already at their wanted value are skipped.
                                if (desired.get(key).equals(before.get(key))) continue;
                                try { checkAccess(service, "control"); } catch (Exception e) { requestGrant(service, "control"); }
                                checkNotInterrupted(cancelled);
                                String value = desired.get(key);
                                // On the settings path, the remote bridge call is used when the
                                // profile asks for it, the three named filters go through
                                // setFilterMode, and every other key goes through applyAiFeature.
                                // On the other path, each known key has its own setter, and any
                                // other key is a colour control whose index is the text after its
                                // first six characters.
                                before = props == null ? snapshotFromSettings(DeviceProfile.detect().bridgeControl ? settings.applyAiFeatureRemote(Integer.parseInt(value), key) : Arrays.asList("NoiseReductionMode", "DeblockMode", "DemoSquitoMode").contains(key) ? settings.setFilterMode(Integer.parseInt(value), key) : settings.applyAiFeature(Integer.parseInt(value), key)) : snapshotFromProps(
                                             key.equals("mode") ? props.setPreset(Integer.parseInt(value)) :
                                    key.equals("level") ? props.setEnhancementRate(Integer.parseInt(value)) :
                                    key.equals("ratio") ? props.setContrastOffsetRatio(Integer.parseInt(value)) :
                                    key.equals("osd") ? props.setOsdMode(Integer.parseInt(value)) :
                                    key.equals("dolby") ? props.setDoviPreference(value) :
                                    key.equals("priority") ? props.setDoviPriority(value) :
                                         props.setColor(Integer.parseInt(key.substring(6)), Integer.parseInt(value)));
                            }
                            checkNotInterrupted(cancelled);
                            try { checkAccess(service, "read"); } catch (Exception e) { requestGrant(service, "control"); }
                            Map<String, String> after = props == null ? snapshotFromSettings(settings.readPqState()) : snapshotFromProps(props.readState());
                            // Every saved key is read back after all writes, and a mismatch throws
                            // a plain Exception, which takes the retry path.
                            for (String key : desired.keySet()) if (!desired.get(key).equals(after.get(key))) throw new Exception("Final readback mismatch: " + key);
                            recordStatus(service, "restored", "Verified " + desired + "; boot=" + Settings.Global.getInt(service.getContentResolver(), "boot_count", -1));
                        } catch (IllegalArgumentException e) { recordStatus(service, "invalid", e.getMessage()); }
                        catch (Exception e) {
                            // A NumberFormatException from a bad saved value is also an
                            // IllegalArgumentException, so it lands in the invalid case above.
                            // Other failures are retried only while fewer than five attempts are
                            // counted and restore is still enabled: attempt 4 schedules a retry,
                            // and attempt 5 is recorded as failed.
                            boolean schedule = attempts < 5
                                    && service.getSharedPreferences("boot_restore_v1", Context.MODE_PRIVATE).getBoolean("enabled", false);
                            recordStatus(service, schedule ? "retry" : "failed", e.toString());
                            retry = schedule;
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).post(new RestoreJobFinisher(service, params, cancelled, retry));
                break;
            }
            default: {
                RockchipActivity activity = (RockchipActivity) subject;
                OptionSupplier action = (OptionSupplier) extra;
                Object values = null;
                String error = null;
                synchronized (DiagnosticsHelper.class) {
                    try {
                        // A null action means a plain read that needs only read access. Otherwise
                        // control access is requested, and action.get() makes the change and
                        // returns the new state.
                        requestGrant(activity, action == null ? "read" : "control");
                        if (activity.displayController == null) activity.displayController = new DisplayController(activity);
                        DisplayState state = action == null ? activity.displayController.readState() : action.get();
                        values = state;
                        // After a successful change, the new state replaces the saved snapshot
                        // when restore is enabled, so a later boot restore applies it.
                        if (action != null && isRestoreEnabled(activity)) storeSnapshot(activity, snapshotFromProps(state));
                    } catch (Exception e) { error = e.getMessage() == null ? e.toString() : e.getMessage(); }
                }
                // values holds the state on success and error holds the message on failure,
                // falling back to toString() when there is no message; result is passed through
                // unchanged.
                activity.runOnUiThread(new MultiTaskRunnable(activity, values, error, result, 2));
            }
        }
    }
}
