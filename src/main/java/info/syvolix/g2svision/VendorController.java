/*
 * Drives a vendor picture-quality service through reflection: the constructor resolves the class
 * and its singleton, call and number invoke its methods by name, and read builds a State snapshot.
 * Each public setter validates its input, applies the change, re-reads, and throws when the
 * reported value differs from the request. Switching a mode off first turns off the features that
 * depend on it. The info setting is written both as a system property and as a global setting, and
 * the property is restored if the setting write fails.
 */
package info.syvolix.g2svision;

import app.diagnostics.DiagnosticsHelper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;

public final class VendorController {
    private final Context context;
    private final Class<?> manager;
    private final Object instance;

    /**
     * Any reflection failure propagates, so an instance exists only when the class and its static
     * getInstance resolved; the application context is kept instead of the passed one.
     */
    public VendorController(Context context) throws Exception {
        this.context = context.getApplicationContext();
        manager = Class.forName("com.droidlogic.app.SystemControlManager");
        instance = manager.getMethod("getInstance").invoke(null);
    }

    // Boxed Integer and Boolean arguments are looked up as primitive parameters.
    private Object call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : args[i] instanceof Boolean ? boolean.class : args[i].getClass();
        }
        // getMethod needs exact parameter types, hence the primitive mapping above; a failure
        // inside the target is rethrown with the method name prefixed, while lookup failures
        // propagate unwrapped.
        try { return manager.getMethod(name, types).invoke(instance, args); }
        catch (InvocationTargetException exception) { throw new Exception(name + ": " + exception.getCause(), exception.getCause()); }
    }

    /**
     * A null or non-numeric return makes the cast or unboxing throw.
     */
    private int number(String name, Object... args) throws Exception {
        return ((Number) call(name, args)).intValue();
    }

    /**
     * Finds the enum constant whose toString equals token and asks hasPqCaseFunc about it; an
     * unknown token or any reflection failure yields false.
     */
    private boolean capability(String token) {
        try {
            Class<?> pq = Class.forName("com.droidlogic.app.SystemControlManager$PqFuncCase");
            for (Object item : pq.getEnumConstants()) {
                if (item.toString().equals(token)) return (Boolean) manager.getMethod("hasPqCaseFunc", pq).invoke(instance, item);
            }
        } catch (Exception ignored) {}
        return false;
    }

    public State read() throws Exception {
        State state = new State();
        state.sr = number("GetAisrMode");
        state.pq = number("GetAipqMode");
        state.color = number("GetAiColor");
        // A negative value from any of the three getters counts as a failed read.
        if (state.sr < 0 || state.pq < 0 || state.color < 0) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_091));

        state.demo = number("GetPQModuleDemoState", 1);
        state.side = number("GetPQModuleDemoAisrWin");
        state.srSupported = capability("PQ_CASE_FUNC_AI_SR");
        // Short-circuiting means hasAipqFunc is called only when the case capability is present;
        // both must be true.
        state.pqSupported = capability("PQ_CASE_FUNC_AI_PQ") && (Boolean) call("hasAipqFunc");
        state.colorSupported = capability("PQ_CASE_FUNC_AI_COLOR") && (Boolean) call("hasAiColorFunc");
        state.info = (Boolean) call("getPropertyBoolean", "persist.vendor.sys.aipq.info", false);

        // These sysfs reads are optional, and a failure keeps the "" default; aisr_en and
        // aisr_demo_en share one try, so a failure on the first also skips the second.
        try { state.scenes = String.valueOf(call("readSysFs", "/sys/class/video/cur_ai_scenes")); } catch (Exception ignored) {}
        try { state.srInfo = String.valueOf(call("readSysFs", "/sys/class/video/aisr_info")); } catch (Exception ignored) {}
        try {
            state.srEnable = String.valueOf(call("readSysFs", "/sys/class/video/aisr_en"));
            state.demoEnable = String.valueOf(call("readSysFs", "/sys/class/video/aisr_demo_en"));
        } catch (Exception ignored) {}
        return state;
    }

    /**
     * setter is a name suffix: mode("AipqMode", 2) calls SetAipqMode(2, 1), and then GetAipqMode
     * must report 2. AisrMode has no support check.
     */
    public State mode(String setter, int value) throws Exception {
        ModeRules.requireMode(value);
        if (!setter.equals("AisrMode") && !setter.equals("AipqMode") && !setter.equals("AiColor")) throw new IllegalArgumentException("Unknown feature");
        State current = read();
        if (setter.equals("AipqMode") && !current.pqSupported) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_092));
        if (setter.equals("AiColor") && !current.colorSupported) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_093));

        // Turning AISR off disables demo first. Turning AIPQ off clears info only when it is
        // currently on, so the permission check in info() is reached only then.
        if (setter.equals("AisrMode") && value == 0) demoEnabled(false);
        if (setter.equals("AipqMode") && value == 0 && read().info) info(false);

        int result = number("Set" + setter, value, 1);
        if (result < 0) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_094) + result);
        int observed = number("Get" + setter);
        if (!ModeRules.matches(value, observed)) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_095) + observed);
        return read();
    }

    /**
     * Enabling needs AISR not off; disabling is always attempted. Either way, success means the
     * re-read demo is 1 or 0 to match.
     */
    public State demoEnabled(boolean enabled) throws Exception {
        State current = read();
        if (enabled && current.sr == 0) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_096));
        int result = number("SetPQModuleDemoState", 1, enabled ? 1 : 0);
        if (result < 0) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_097));
        State observed = read();
        if (observed.demo != (enabled ? 1 : 0)) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_098));
        return observed;
    }

    public State demoSide(int side) throws Exception {
        if (side != 0 && side != 1) throw new IllegalArgumentException("Invalid demo side");
        int result = number("SetPQModuleDemoAisrWin", side);
        if (result < 0) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_099));
        State observed = read();
        if (observed.side != side) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_100));
        return observed;
    }

    /**
     * The AISR check runs before demoSide, so a rejected enable leaves the side unchanged; the
     * side is set before the state changes.
     */
    public State demo(int stateValue, int side) throws Exception {
        if (stateValue != 0 && stateValue != 1) throw new IllegalArgumentException("Invalid demo state");
        if (stateValue == 1 && read().sr == 0) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_096));
        demoSide(side);
        return demoEnabled(stateValue == 1);
    }

    public State refreshSafe() throws Exception {
        State current = read();
        // A missing AIPQ setting reads as 2, so info is forced off only when AIPQ is unsupported
        // and either the property is true or the setting is 1.
        if (!current.pqSupported && (current.info || Settings.Global.getInt(context.getContentResolver(), "AIPQ", 2) == 1)) return info(false);
        return current;
    }

    /**
     * Enabling requires AIPQ supported, its mode nonzero, and a non-blank scene list; the
     * permission check applies in both directions.
     */
    public State info(boolean enabled) throws Exception {
        if (enabled) {
            State current = read();
            if (!current.pqSupported || current.pq == 0 || current.scenes == null || current.scenes.trim().isEmpty()) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_101));
        }
        if (context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_102));
        // previous is captured before writing, so a failed or rejected putInt can put the property
        // back before rethrowing.
        boolean previous = (Boolean) call("getPropertyBoolean", "persist.vendor.sys.aipq.info", false);
        call("setProperty", "persist.vendor.sys.aipq.info", enabled ? "true" : "false");
        try {
            if (!Settings.Global.putInt(context.getContentResolver(), "AIPQ", enabled ? 1 : 2)) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_103));
        } catch (Exception exception) {
            call("setProperty", "persist.vendor.sys.aipq.info", previous ? "true" : "false");
            throw exception;
        }
        State observed = read();
        if (observed.info != enabled) throw new Exception(DiagnosticsHelper.localizedString(context, R.string.ui_104));
        return observed;
    }

    /**
     * Mutable snapshot filled by read(); the string fields default to "" so sysfs reads that fail
     * leave them empty.
     */
    public static final class State {
        public int sr, pq, color, demo, side;
        public String scenes = "", srInfo = "", srEnable = "", demoEnable = "";
        public boolean srSupported, pqSupported, colorSupported, info;
        /**
         * For example: "AISR=1 AIPQ=0 Color=0 Demo=0 Side=0 Info=false
         * Capabilities=true,false,false".
         */
        public String summary() {
            return "AISR=" + sr + " AIPQ=" + pq + " Color=" + color + " Demo=" + demo + " Side=" + side + " Info=" + info + " Capabilities=" + srSupported + "," + pqSupported + "," + colorSupported;
        }
    }
}
