/*
 * Replays a stored journal of original control values and then deletes it. The journal is refused
 * unless its "binding" equals the current device identity. The values are read in stored key order
 * and applied through DiagnosticsHelper. The journal is removed only after the restoration call
 * returns. Any failure therefore leaves it in place for a later attempt.
 */
package app.diagnostics;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public final class JournalRecoveryTask implements Callable<Void> {
    public final Context context;

    public JournalRecoveryTask(Context context) {
        this.context = context;
    }

    @Override
    public Void call() throws Exception {
        // Same lock as BaselineCaptureTask, so recovery cannot run during a capture.
        synchronized (DiagnosticsHelper.class) {
            if (DiagnosticsHelper.diagnosticsPrefs(context).contains("journal")) {
                JSONObject journal = new JSONObject(context.getSharedPreferences("diagnostics_v1", Context.MODE_PRIVATE).getString("journal", "{}"));
                String binding = journal.optString("binding");
                String expected = DiagnosticsHelper.deviceIdentity();
                // optString gives "" for a missing binding, so a journal without one is refused as
                // well.
                if (binding == null || binding.isEmpty() || !binding.equals(expected))
                    throw new Exception("Firmware changed: recovery requires developer review");
                // getJSONObject and getInt throw if "values" is missing or holds a non-integer,
                // and the journal is kept.
                JSONObject journalValues = journal.getJSONObject("values");
                Map<String, Integer> recoveredValues = new LinkedHashMap<>();
                Iterator<String> keys = journalValues.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    recoveredValues.put(key, journalValues.getInt(key));
                }
                DiagnosticsHelper.requestGrant(context, "control");
                DiagnosticsHelper.applyRestoration(context, recoveredValues);
                // commit() is synchronous. A false result is raised, because the journal would
                // otherwise be replayed again on the next run.
                if (!context.getSharedPreferences("diagnostics_v1", Context.MODE_PRIVATE).edit().remove("journal").commit()) {
                    throw new Exception("Recovery journal storage failed");
                }
            }
            return null;
        }
    }
}
