/*
 * Reads and changes picture-quality features, either through a bridge client or through a system
 * control manager reached by reflection. Which one is used is decided once in the constructor from
 * the detected device profile. Exactly one path is set up: service on the bridge path, or
 * managerClass and managerInstance on the other. Each public method delegates to the client,
 * refuses on the bridge path, or goes through invokeSystemMethod. Most setters follow one order:
 * check access and preconditions against a fresh readPqState snapshot, write, then read back,
 * throw if the value did not take, and return the verified snapshot.
 */
package app.diagnostics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import info.syvolix.g2svision.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class SettingsStore {
    public final Context context;
    public final Class managerClass;
    public final Object managerInstance;
    /**
     * Non-null only when the profile asks for bridge control; managerClass and managerInstance are
     * then null, and the reverse holds on the other path.
     */
    public final RealtekPqClient service;

    /**
     * Fails before creating any handle when read access is denied or the profile lacks PQ support.
     */
    public SettingsStore(Context context) throws Exception {
        this.context = context.getApplicationContext();
        DiagnosticsHelper.checkAccess(this.context, "read");
        DeviceProfile config = DeviceProfile.detect();
        if (!config.pqSupported) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.profile_unknown));
        }
        if (DeviceProfile.detect().bridgeControl) {
            this.service = new RealtekPqClient(this.context);
            this.managerClass = null;
            this.managerInstance = null;
        } else {
            this.service = null;
            Class<?> cls = Class.forName("com.droidlogic.app.SystemControlManager");
            this.managerClass = cls;
            // getInstance is static, hence the null receiver; the returned singleton is the target
            // of every later reflective call.
            this.managerInstance = cls.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
        }
    }

    /**
     * Builds a signature from the arguments' runtime types, mapping Integer to int and Boolean to
     * boolean so primitive-typed methods are found; every argument must be non-null. Names
     * starting with Set or set need control access, anything else needs read access. Only usable
     * on the manager path, where managerClass is set.
     */
    public Object invokeSystemMethod(String methodName, Object... arguments) throws Exception {
        DiagnosticsHelper.checkAccess(this.context, methodName.startsWith("Set") || methodName.startsWith("set") ? "control" : "read");
        Class<?>[] parameterTypes = new Class[arguments.length];
        for (int index = 0; index < arguments.length; index++) {
            parameterTypes[index] = arguments[index] instanceof Integer ? Integer.TYPE : arguments[index] instanceof Boolean ? Boolean.TYPE : arguments[index].getClass();
        }
        try {
            return this.managerClass.getMethod(methodName, parameterTypes).invoke(this.managerInstance, arguments);
        } catch (InvocationTargetException exception) {
            // Unwraps the target's own failure so the message names the method and the real cause;
            // lookup errors such as a missing method propagate unchanged.
            throw new Exception(methodName + ": " + exception.getCause(), exception.getCause());
        }
    }

    /**
     * Finds the case constant by its string form in the nested enum and asks the manager about it;
     * an unknown name or any reflective failure reads as unsupported instead of throwing.
     */
    public boolean hasPqCase(String name) {
        try {
            Class<?> cls = Class.forName("com.droidlogic.app.SystemControlManager$PqFuncCase");
            for (Object value : cls.getEnumConstants()) {
                if (value.toString().equals(name)) {
                    return (Boolean) this.managerClass.getMethod("hasPqCaseFunc", cls).invoke(this.managerInstance, value);
                }
            }
            return false;
        } catch (Exception exception) {
            return false;
        }
    }

    public PqSnapshot setDemoEnabled(boolean enabled) throws Exception {
        if (this.service != null) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.rtk_limits));
        }
        PqSnapshot snapshot = readPqState();
        // Demo can only be turned on while aisrMode is nonzero; a negative write result or a demo
        // state that reads back different both throw.
        if (enabled && snapshot.aisrMode == 0) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_096));
        }
        int result = ((Number) invokeSystemMethod("SetPQModuleDemoState", 1, enabled ? 1 : 0)).intValue();
        if (result < 0) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_097));
        }
        PqSnapshot verified = readPqState();
        if (verified.demoState != (enabled ? 1 : 0)) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_098));
        }
        return verified;
    }

    public PqSnapshot setDemoSide(int side) throws Exception {
        if (this.service != null) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.rtk_limits));
        }
        // Only sides 0 and 1 are accepted, and the write is confirmed through demoSide on a fresh
        // snapshot.
        if (side != 0 && side != 1) {
            throw new IllegalArgumentException("Invalid demo side");
        }
        int result = ((Number) invokeSystemMethod("SetPQModuleDemoAisrWin", side)).intValue();
        if (result < 0) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_099));
        }
        PqSnapshot verified = readPqState();
        if (verified.demoSide != side) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_100));
        }
        return verified;
    }

    public PqSnapshot setFilterMode(int mode, String filter) throws Exception {
        DiagnosticsHelper.checkAccess(this.context, "control");
        // Accepts only the three named filters and levels 0..4, and only on profiles with
        // hasHdmiEffect.
        if (!DeviceProfile.detect().hasHdmiEffect || mode < 0 || mode > 4 || !Arrays.asList("NoiseReductionMode", "DeblockMode", "DemoSquitoMode").contains(filter)) {
            throw new IllegalArgumentException("Unsupported filter");
        }
        PqSnapshot snapshot = readPqState();
        // readPqState omits filters the device lacks or reports out of range, so those are
        // rejected here before any write.
        if (!snapshot.filterLevels.containsKey(filter)) {
            throw new IllegalStateException("Filter unavailable");
        }
        int result;
        if (filter.equals("NoiseReductionMode")) {
            result = ((Number) invokeSystemMethod("Set" + filter, mode, 1)).intValue();
        } else {
            // These setters take a nested enum of the manager class instead of an int level
            String enumName = managerClass.getName()
                    + (filter.equals("DeblockMode") ? "$Deblock_Mode" : "$DemoSquito_Mode");
            Class<?> modeClass = Class.forName(enumName);
            Method method = managerClass.getMethod("Set" + filter, modeClass, Integer.TYPE);
            // The level is used as the enum ordinal, so mode 2 picks the third constant. This call
            // bypasses invokeSystemMethod, which is why control access is checked at the top of
            // the method.
            Object typedMode = modeClass.getEnumConstants()[mode];
            result = ((Number) method.invoke(managerInstance, typedMode, 1)).intValue();
        }
        if (result < 0) {
            throw new Exception("Filter rejected: " + result);
        }
        PqSnapshot verified = readPqState();
        // The stored Integer unboxes for the comparison; a missing filter yields -1, which never
        // equals an accepted mode.
        if (verified.filterLevels.getOrDefault(filter, -1) != mode) {
            throw new Exception("Filter readback mismatch");
        }
        return verified;
    }

    public PqSnapshot setAipqEnabled(boolean enabled) throws Exception {
        if (this.service != null) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.rtk_aipq));
        }
        if (enabled) {
            PqSnapshot current = readPqState();
            // Enabling needs AIPQ support, a nonzero aipqMode and a non-blank scene list read from
            // sysfs.
            if (!current.aipqSupported || current.aipqMode == 0 || current.aiScenes == null || current.aiScenes.trim().isEmpty()) {
                throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_101));
            }
        }
        // The Settings.Global write below needs this permission; checking it first means the
        // property is never touched when the permission is missing.
        if (this.context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_102));
        }
        // The old property value is kept so it can be restored if the settings write fails.
        boolean previousProperty = (Boolean) invokeSystemMethod("getPropertyBoolean", "persist.vendor.sys.aipq.info", false);
        invokeSystemMethod("setProperty", "persist.vendor.sys.aipq.info", enabled ? "true" : "false");
        try {
            DiagnosticsHelper.checkAccess(this.context, "control");
            // 1 enables and 2 disables; putInt returning false counts as a failure.
            if (!Settings.Global.putInt(this.context.getContentResolver(), "AIPQ", enabled ? 1 : 2)) {
                throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_103));
            }
        } catch (Exception exception) {
            // Rolls the property back to its saved value before rethrowing, so the property and
            // the global setting are not left disagreeing.
            invokeSystemMethod("setProperty", "persist.vendor.sys.aipq.info", previousProperty ? "true" : "false");
            throw exception;
        }
        // readPqState takes aipqEnabled from the property, so this read-back confirms the property
        // rather than the global setting.
        PqSnapshot verified = readPqState();
        if (verified.aipqEnabled != enabled) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_104));
        }
        return verified;
    }

    public PqSnapshot applyAiFeature(int mode, String feature) throws Exception {
        if (this.service != null) {
            // On the bridge path only AisrMode is allowed; it is sent under the name DLSR without
            // the 0..3 range check.
            if (!feature.equals("AisrMode")) {
                throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_080));
            }
            return this.service.writeFeature(mode, "DLSR");
        }
        if (mode < 0 || mode > 3) {
            throw new IllegalArgumentException("Mode must be 0..3");
        }
        if (!feature.equals("AisrMode") && !feature.equals("AipqMode") && !feature.equals("AiColor")) {
            throw new IllegalArgumentException("Unknown feature");
        }
        PqSnapshot preflight = readPqState();
        // Support is checked only for AipqMode and AiColor, from a snapshot taken before any
        // write.
        if (feature.equals("AipqMode") && !preflight.aipqSupported) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_092));
        }
        if (feature.equals("AiColor") && !preflight.aiColorSupported) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_093));
        }
        // Turning aisr off first switches demo off, because setDemoEnabled refuses demo while
        // aisrMode is 0.
        if (feature.equals("AisrMode") && mode == 0) {
            setDemoEnabled(false);
        }
        // Likewise AIPQ is disabled before aipqMode drops to 0, matching setAipqEnabled's
        // requirement of a nonzero mode.
        if (feature.equals("AipqMode") && mode == 0 && readPqState().aipqEnabled) {
            setAipqEnabled(false);
        }
        int writeResult = ((Number) invokeSystemMethod("Set" + feature, mode, 1)).intValue();
        if (writeResult < 0) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_094) + writeResult);
        }
        int readBack = ((Number) invokeSystemMethod("Get" + feature)).intValue();
        // The read-back must lie in 0..3 and equal the requested mode; the raw value is appended
        // to the error message.
        if (readBack < 0 || readBack > 3 || mode != readBack) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_095) + readBack);
        }
        return readPqState();
    }

    /**
     * Bridge-only counterpart of applyAiFeature that passes the feature name through unchanged.
     */
    public PqSnapshot applyAiFeatureRemote(int mode, String feature) throws Exception {
        if (this.service == null) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_080));
        }
        return this.service.writeFeature(mode, feature);
    }

    public PqSnapshot readPqState() throws Exception {
        DiagnosticsHelper.checkAccess(this.context, "read");
        if (this.service != null) {
            return this.service.readState();
        }
        PqSnapshot state = new PqSnapshot();
        state.aisrMode = ((Number) invokeSystemMethod("GetAisrMode")).intValue();
        state.aipqMode = ((Number) invokeSystemMethod("GetAipqMode")).intValue();
        state.aiColor = ((Number) invokeSystemMethod("GetAiColor")).intValue();
        // Any negative mode is treated as a failed read and aborts the whole snapshot before the
        // other fields are read.
        if (state.aisrMode < 0 || state.aipqMode < 0 || state.aiColor < 0) {
            throw new Exception(DiagnosticsHelper.localizedString(this.context, R.string.ui_091));
        } else {
            state.demoState = ((Number) invokeSystemMethod("GetPQModuleDemoState", 1)).intValue();
            state.demoSide = ((Number) invokeSystemMethod("GetPQModuleDemoAisrWin")).intValue();
            state.aisrSupported = hasPqCase("PQ_CASE_FUNC_AI_SR");
            // Both the PQ case and the manager's own check must hold; && skips hasAipqFunc when
            // the case is absent.
            state.aipqSupported = hasPqCase("PQ_CASE_FUNC_AI_PQ")
                    && (Boolean) invokeSystemMethod("hasAipqFunc");
            state.aiColorSupported = hasPqCase("PQ_CASE_FUNC_AI_COLOR")
                    && (Boolean) invokeSystemMethod("hasAiColorFunc");
            state.aipqEnabled = (Boolean) invokeSystemMethod("getPropertyBoolean", "persist.vendor.sys.aipq.info", false);
            // Sysfs reads are best effort: a failure leaves the field as the empty string, and a
            // null result becomes the text null through String.valueOf.
            try {
                state.aiScenes = String.valueOf(invokeSystemMethod("readSysFs", "/sys/class/video/cur_ai_scenes"));
            } catch (Exception ignored) {
            }
            try {
                state.aisrInfo = String.valueOf(invokeSystemMethod("readSysFs", "/sys/class/video/aisr_info"));
            } catch (Exception ignored) {
            }
            try {
                state.aisrEnable = String.valueOf(invokeSystemMethod("readSysFs", "/sys/class/video/aisr_en"));
                invokeSystemMethod("readSysFs", "/sys/class/video/aisr_demo_en");
            } catch (Exception ignored) {
            }
            // Filter levels are gathered only on hdmiEffect profiles, for each filter whose case
            // is supported and whose level reads 0..4. Anything else is left out, which
            // setFilterMode relies on.
            if (DeviceProfile.detect().hasHdmiEffect) {
                String[] filters = new String[]{"NoiseReductionMode", "DeblockMode", "DemoSquitoMode"};
                String[] cases = new String[]{"PQ_CASE_FUNC_DNR", "PQ_CASE_FUNC_DEBLOCK", "PQ_CASE_FUNC_DEMOSQUITO"};
                for (int index = 0; index < filters.length; index++) {
                    if (hasPqCase(cases[index])) {
                        try {
                            int value = ((Number) invokeSystemMethod("Get" + filters[index])).intValue();
                            if (value >= 0 && value <= 4) {
                                state.filterLevels.put(filters[index], value);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return state;
        }
    }
}
