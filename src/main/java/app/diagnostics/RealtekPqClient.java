/*
 * Talks to a picture-quality service over a raw binder. transact() runs each call on one shared
 * worker thread with a timeout and returns the reply parcel. readState() builds a PqSnapshot from
 * a version call, one call per feature and an info call. writeFeature() writes one feature and
 * verifies it by reading the full state back.
 */
package app.diagnostics;

import static app.diagnostics.DiagnosticsHelper.localizedString;
import static app.diagnostics.DiagnosticsHelper.pqFeatureNames;
import static app.diagnostics.DiagnosticsHelper.validatePqValue;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;

import info.syvolix.g2svision.R;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RealtekPqClient {
    /**
     * These two fields are static, so every instance shares one worker thread and one pending-call
     * slot.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static Future<?> pendingCall;
    public final Context context;
    /**
     * Parallel to pqFeatureNames: the code at index i belongs to the name at index i, so both
     * arrays must keep the same order and length.
     */
    public final int[] featureCodes = {0x21, 0x0F, 0x11, 0x12, 0x13, 0x23, 0x1C, 0x10, 0x20};
    public IBinder binder;

    public RealtekPqClient(Context context) { this.context = context; }

    public final Parcel transact(int code, int... values) throws Exception {
        Future future;
        synchronized (executor) {
            // Only one binder call may be in flight; a call still pending is treated as a timeout.
            if (pendingCall != null && !pendingCall.isDone()) throw new Exception(localizedString(context, R.string.rtk_timeout));
            VoutUtilCall call = new VoutUtilCall(this, code, values);
            // The flag is read on the calling thread and carried into the task that runs on the
            // worker.
            boolean flagged = Boolean.TRUE.equals(ReentryGuard.active.get());
            future = pendingCall = executor.submit(new ConditionalCall(flagged, call));
        }
        byte[] result;
        // Waits at most six seconds. A timed-out call still holds pendingCall, so later calls fail
        // at once with the timeout message until the worker finishes it. A failure inside the call
        // is rethrown with its cause.
        try { result = (byte[]) future.get(6_000L, TimeUnit.MILLISECONDS); }
        catch (TimeoutException timeout) { throw new Exception(localizedString(context, R.string.rtk_timeout)); }
        catch (ExecutionException error) { throw new Exception(error.getCause()); }
        Parcel reply = Parcel.obtain();
        // readException() rethrows an error reported by the service. On failure the parcel is
        // recycled here; on success the caller owns it and must recycle it.
        try { reply.unmarshall(result, 0, result.length); reply.setDataPosition(0); reply.readException(); return reply; }
        catch (Exception error) { reply.recycle(); throw error; }
    }

    public final int featureCode(String feature) {
        for (int i = 0; i < pqFeatureNames.length; i++) if (pqFeatureNames[i].equals(feature)) return featureCodes[i];
        throw new IllegalArgumentException("Unknown PQ feature");
    }

    public final synchronized PqSnapshot readState() throws Exception {
        Parcel reply = transact(0xFFFFFF);
        try { if (reply.readInt() != 2) throw new Exception("Unsupported Realtek interface version"); } finally { reply.recycle(); }
        PqSnapshot snapshot = new PqSnapshot();
        snapshot.realtekState = true;
        for (String feature : pqFeatureNames) {
            reply = transact(0x48, featureCode(feature));
            try {
                int level = reply.readInt();
                int scale = feature.equals("DECOUNTOUR") || feature.equals("GRAPHIC_FIR_SCALE") ? 2 : 1;
                // Levels from 0 up to the scale are kept, where the scale is 2 for the two named
                // features and 1 otherwise. SUPER_RESOLUTION is inverted, so 0 shows as 1 and 1
                // shows as 0. Anything else, for example 3 or -1, is stored as -1, which marks the
                // feature as unsupported.
                int displayed = level >= 0 && level <= scale ? (feature.equals("SUPER_RESOLUTION") ? 1 - level : level) : -1;
                snapshot.filterLevels.put(feature, displayed);
            } finally { reply.recycle(); }
        }
        snapshot.aisrMode = snapshot.filterLevels.get("DLSR");
        snapshot.aisrSupported = snapshot.aisrMode >= 0;
        // Fields this interface does not provide are set to -1, and the demo is set to off.
        snapshot.aiColor = snapshot.aipqMode = snapshot.demoSide = -1;
        snapshot.demoState = 0;
        reply = transact(0x4A);
        try {
            // The info text is built only when the first int is 1 and the second is at least 20;
            // otherwise aisrInfo is left as it was.
            if (reply.readInt() == 1 && reply.readInt() >= 20) snapshot.aisrInfo = "SDR: flag=" + reply.readInt() + ", nits=" + reply.readInt()
                + ", saturate=" + reply.readInt() + ", mode=" + reply.readInt();
        } finally { reply.recycle(); }
        snapshot.aisrEnable = String.valueOf(snapshot.aisrMode);
        return snapshot;
    }

    public final synchronized PqSnapshot writeFeature(int value, String feature) throws Exception {
        int rawValue = validatePqValue(value, feature);
        // The feature must read as supported before the write. rawValue from validatePqValue is
        // what gets sent, while the readback is compared against the displayed value.
        if (readState().filterLevels.getOrDefault(feature, -1) < 0) throw new Exception(localizedString(context, R.string.ui_080));
        transact(0x47, featureCode(feature), rawValue).recycle();
        PqSnapshot snapshot = readState();
        if (snapshot.filterLevels.getOrDefault(feature, -1) != value) throw new Exception(localizedString(context, R.string.ui_095) + feature);
        return snapshot;
    }
}
