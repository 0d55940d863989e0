/*
 * Runs a one-pass write test over every display control that DiagnosticsHelper lists, and builds a
 * JSON report. Before any change it writes the original values to a "journal" preference. It then
 * moves each supported control by one step, checks the value read back, and optionally measures a
 * before/after frame difference. After each control it restores all the original values. At the
 * end a JournalRecoveryTask replays the journal, whether the run finished, was cancelled or
 * failed. The whole run holds the DiagnosticsHelper.class lock, which JournalRecoveryTask also
 * takes. Recovery and capture therefore never interleave.
 */
package app.diagnostics;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BaselineCaptureTask implements Callable<JSONObject> {
    public final Context context;
    public final DisplayController sampler;
    /**
     * Shared flag checked before each control, so another thread can stop the run between controls
     * but not during one.
     */
    public final AtomicBoolean cancelled;

    public BaselineCaptureTask(Context context, DisplayController sampler, AtomicBoolean cancelled) {
        this.context = context;
        this.sampler = sampler;
        this.cancelled = cancelled;
    }

    @Override
    public JSONObject call() throws Exception {
        // Locks the same monitor that JournalRecoveryTask takes. Java monitors are reentrant, so
        // the nested recovery calls below do not deadlock.
        synchronized (DiagnosticsHelper.class) {
            // A journal left by an earlier interrupted run is restored first, so the originals
            // captured below are the real defaults.
            if (DiagnosticsHelper.diagnosticsPrefs(context).contains("journal")) {
                ReentryGuard.runGuarded(new JournalRecoveryTask(context));
            }
            DiagnosticsHelper.requestGrant(context, "control");
            ArrayList<ControlSpec> specs = DiagnosticsHelper.listControls(context);
            // The map keeps the listing order, and it is the map that both the journal and each
            // restoration write back.
            Map<String, Integer> originals = new LinkedHashMap<>();
            for (ControlSpec spec : specs) {
                originals.put(spec.key, spec.original);
            }
            JSONObject report = new JSONObject()
                    .put("schema", 1)
                    .put("time", System.currentTimeMillis())
                    .put("captureScope", "android_surface_not_hdmi");
            JSONArray entries = new JSONArray();
            report.put("entries", entries);
            // With no controls nothing is changed, so the method returns before any journal is
            // written.
            if (specs.isEmpty()) {
                report.put("status", "no_supported_controls");
                DiagnosticsHelper.saveLastReport(context, report);
                return report;
            }
            JSONObject journalState = new JSONObject().put("binding", DiagnosticsHelper.deviceIdentity()).put("values", new JSONObject(originals));
            // commit() is synchronous and returns false on failure. The journal must be on disk
            // before the first write, or a crash could leave controls changed with nothing to
            // restore them from.
            if (!context.getSharedPreferences("diagnostics_v1", Context.MODE_PRIVATE).edit().putString("journal", journalState.toString()).commit()) {
                throw new Exception("Cannot persist baseline");
            }
            try {
                for (ControlSpec spec : specs) {
                    if (cancelled.get()) {
                        report.put("status", "cancelled");
                        break;
                    }
                    JSONObject item = new JSONObject().put("key", spec.key).put("original", spec.original);
                    entries.put(item);
                    sampler.showStatus(spec.key);
                    if (!spec.supported) {
                        // A null reason is reported as "manual_only".
                        item.put("status", "not_tested").put("reason", spec.unsupportedReason == null ? "manual_only" : spec.unsupportedReason);
                        continue;
                    }
                    int original = spec.original;
                    int minimum = spec.minimum;
                    int maximum = spec.maximum;
                    int step = spec.step;
                    // Guards the candidate arithmetic below. A non-positive step or an original
                    // outside [minimum, maximum] aborts the whole run as interrupted.
                    if (step < 1 || minimum > maximum || original < minimum || original > maximum) {
                        throw new IllegalArgumentException("Invalid range");
                    }
                    // Tries one step up, then one step down. Example: original 50, step 5, max 100
                    // gives 55. Original 98 gives 93, because 103 exceeds the max. With min 0 and
                    // max 5, original 3 and step 5 give neither, so the candidate stays 3.
                    int candidate = original + step;
                    if (candidate > maximum) {
                        candidate = original - step;
                        if (candidate < minimum) {
                            candidate = original;
                        }
                    }
                    if (candidate == original) {
                        item.put("status", "not_tested").put("reason", "no_alternative");
                        continue;
                    }
                    int[] baseline = null;
                    int[] after = null;
                    try {
                        baseline = sampler.captureFrame();
                    } catch (Exception ignored) {
                        // Capture is optional; a missing frame is reported as unavailable.
                    }
                    DiagnosticsHelper.requestGrant(context, "control");
                    DiagnosticsHelper.applyControl(context, spec.key, candidate);
                    item.put("requested", candidate);
                    int readback = DiagnosticsHelper.findControlValue(DiagnosticsHelper.listControls(context), spec.key);
                    item.put("readback", readback);
                    // A mismatch throws out of the loop, so the remaining controls are skipped and
                    // the status becomes "interrupted".
                    if (readback != candidate) throw new Exception("Readback mismatch: " + spec.key);
                    try {
                        after = sampler.captureFrame();
                    } catch (Exception ignored) {
                        // Capture is optional; a missing frame is reported as unavailable.
                    }
                    item.put("status", "write_read_verified")
                            .put("visualStatus", "hardware_effect_unverified");
                    if (baseline != null && after != null) {
                        item.put("androidSurfaceMae", DiagnosticsHelper.meanColorDifference(baseline, after));
                    } else {
                        item.put("captureStatus", "unavailable");
                    }
                    DiagnosticsHelper.requestGrant(context, "control");
                    // Restores every control, not just this one, before the next control is
                    // tested.
                    DiagnosticsHelper.applyRestoration(context, originals);
                    item.put("restored", true);
                    // Saves after each control, so a partial report survives a crash.
                    DiagnosticsHelper.saveLastReport(context, report);
                }
                // Keeps "cancelled" if the loop set it.
                if (!report.has("status")) report.put("status", "completed_control_test");
            } catch (Exception ex) {
                // Only the exception class name is recorded.
                report.put("status", "interrupted").put("error", ex.getClass().getSimpleName());
            } finally {
                sampler.showStatus("restore");
                try {
                    // If replay fails, for example because the device identity changed, the
                    // journal is not removed and restoration stays "pending" for the next run.
                    ReentryGuard.runGuarded(new JournalRecoveryTask(context));
                    report.put("restoration", "verified");
                } catch (Exception ex) {
                    report.put("restoration", "pending");
                }
                DiagnosticsHelper.saveLastReport(context, report);
            }
            return report;
        }
    }
}
