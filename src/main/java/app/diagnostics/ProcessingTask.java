/*
 * Implements several PQ operations as one ResultTask, chosen by mode, each returning the resulting
 * PqSnapshot. Mode 0 loads state, creating the activity's SettingsStore when needed. Modes 1 and 3
 * set the demo side, and mode 2 flips AIPQ. Any other mode writes level 0 to the three noise
 * filters through the service client, restoring earlier levels if a write fails. Every mode except
 * 0 expects activity.settings to be set already.
 */
package app.diagnostics;

import android.provider.Settings;

import info.syvolix.g2svision.MainActivity;
import info.syvolix.g2svision.R;

import java.util.ArrayList;
import java.util.Iterator;

public final class ProcessingTask implements ResultTask {
    public final int mode;
    public final MainActivity activity;

    public ProcessingTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final PqSnapshot run() throws Exception {
        switch (this.mode) {
            case 0: {
                // The store is created lazily and kept on the activity, so later modes and other
                // tasks reuse it.
                if (activity.settings == null) {
                    activity.settings = new SettingsStore(activity);
                }
                SettingsStore settings = activity.settings;
                RealtekPqClient service = settings.service;
                PqSnapshot state;
                if (service != null) {
                    state = service.readState();
                } else {
                    PqSnapshot current = settings.readPqState();
                    // AIPQ is switched off when the device does not support it but it looks
                    // enabled, either by its flag or by the global AIPQ setting being 1; an absent
                    // setting reads as 2, so unsupported, flag false and no setting returns
                    // current unchanged.
                    state = !current.aipqSupported && (current.aipqEnabled
                            || Settings.Global.getInt(settings.context.getContentResolver(), "AIPQ", 2) == 1)
                            ? settings.setAipqEnabled(false) : current;
                }
                return state;
            }
            case 1:
                return this.activity.settings.setDemoSide(0);
            case 2: {
                SettingsStore settings = activity.settings;
                PqSnapshot profile = activity.profile;
                // Flips AIPQ from the cached profile; with no profile loaded it is switched on.
                return settings.setAipqEnabled(profile == null || !profile.aipqEnabled);
            }
            case 3:
                return this.activity.settings.setDemoSide(1);
            default: {
                SettingsStore settings = this.activity.settings;
                RealtekPqClient service = settings.service;
                // Filter writes go only through the service client; without it the task fails with
                // ui_080.
                if (service == null) {
                    throw new Exception(DiagnosticsHelper.localizedString(settings.context, R.string.ui_080));
                }
                PqSnapshot state;
                // Locking the client keeps the read, the three writes and any rollback together as
                // one sequence for code that also synchronizes on it.
                synchronized (service) {
                    state = service.readState();
                    String[] keys = {"MNR", "3DNR", "HENR"};
                    for (int i = 0; i < 3; i++) {
                        String key = keys[i];
                        // A missing key reads as -1, so all three filters must report a level of 0
                        // or more before any write starts; otherwise nothing is changed.
                        if (state.filterLevels.getOrDefault(key, -1) < 0) {
                            throw new Exception(DiagnosticsHelper.localizedString(service.context, R.string.ui_080));
                        }
                    }

                    ArrayList<String> written = new ArrayList<>();
                    try {
                        for (int i = 0; i < 3; i++) {
                            String key = keys[i];
                            // The key is recorded before its write, so a write that throws part
                            // way is also rolled back.
                            written.add(key);
                            service.writeFeature(0, key);
                        }
                        state = service.readState();
                    } catch (Exception error) {
                        // Restore the previous levels of every filter already written
                        Iterator<String> iterator = written.iterator();
                        boolean rolledBack = true;
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            try {
                                // state still holds the levels read before the writes, since it is
                                // only replaced after all three writes succeed.
                                service.writeFeature(state.filterLevels.get(key), key);
                            } catch (Exception restoreError) {
                                rolledBack = false;
                            }
                        }
                        // rtk_rollback means every written filter was restored, and rtk_partial
                        // means at least one restore failed; the original error is kept as the
                        // cause.
                        throw new Exception(DiagnosticsHelper.localizedString(service.context,
                                rolledBack ? R.string.rtk_rollback : R.string.rtk_partial), error);
                    }
                }
                return state;
            }
        }
    }
}
