package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.droidlogic.app.SystemControlManager;

import info.syvolix.g2svision.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The control rules behind the access check, on the Amlogic stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SystemControlManager box = SystemControlManager.getInstance();

    @Before public void setUp() throws Exception { TestSupport.reset(); }

    private ArrayList<String> keys() {
        ArrayList<String> keys = new ArrayList<>();
        for (ControlSpec control : DiagnosticsHelper.listControls(context)) keys.add(control.key);
        return keys;
    }

    private ControlSpec control(String key) {
        for (ControlSpec control : DiagnosticsHelper.listControls(context)) if (control.key.equals(key)) return control;
        return null;
    }

    private void journal(String binding) throws Exception {
        DiagnosticsHelper.diagnosticsPrefs(context).edit().putString("journal", new JSONObject().put("binding", binding)
                .put("values", new JSONObject().put("color", 0)).toString()).commit();
    }

    @Test public void listControlsReadsTheStandInBehindTheCheck() throws Exception {
        assertEquals("App integrity check failed.", assertThrows(SecurityException.class, () -> DiagnosticsHelper.listControls(context)).getMessage());
        TestSupport.grant();
        box.SetAiColor(2, 1);
        assertEquals(Arrays.asList("demo", "side", "color"), keys());
        assertEquals(2, control("color").original);
        assertEquals(3, control("color").maximum);
        // The demo is testable only while AI SR is on.
        assertFalse(control("demo").supported);
        assertEquals("Enable AI SR before testing demo", control("demo").unsupportedReason);
        box.SetAisrMode(1, 1);
        assertTrue(control("demo").supported);
    }

    @Test public void listControlsIsEmptyWithoutCheckOnTheVendorLockedBox() {
        TestSupport.device("gb1");
        assertTrue(DiagnosticsHelper.listControls(context).isEmpty());
    }

    @Test public void applyControlWritesAndReadsBackBehindTheCheck() throws Exception {
        TestSupport.grant();
        DiagnosticsHelper.applyControl(context, "color", 3);
        DiagnosticsHelper.applyControl(context, "side", 1);
        assertEquals(3, box.GetAiColor());
        assertEquals(1, box.GetPQModuleDemoAisrWin());
        assertThrows(IllegalArgumentException.class, () -> DiagnosticsHelper.applyControl(context, "color", 4));
        // The stand-in lists no AI PQ info control: there is nothing to change.
        assertEquals("Control unavailable: info", assertThrows(IllegalStateException.class, () -> DiagnosticsHelper.applyControl(context, "info", 1)).getMessage());
        // The stand-in keeps the demo off while AI SR is off.
        assertEquals("Turn AI SR on before the demo.", assertThrows(Exception.class, () -> DiagnosticsHelper.applyControl(context, "demo", 1)).getMessage());
        assertEquals(0, box.GetPQModuleDemoState(1));
    }

    @Test public void pendingJournalBlocksControlOutsideTheRestorationGuard() throws Exception {
        TestSupport.grant();
        journal(DiagnosticsHelper.deviceIdentity());
        Exception error = assertThrows(Exception.class, () -> DiagnosticsHelper.applyControl(context, "color", 1));
        assertEquals("Требуется восстановление: откройте Диагностику", error.getMessage());
        assertEquals(0, box.GetAiColor());
        ReentryGuard.runGuarded(() -> { DiagnosticsHelper.applyControl(context, "color", 1); return null; });
        assertEquals(1, box.GetAiColor());
        assertNull(ReentryGuard.active.get());
    }

    @Test public void applyRestorationPutsTheValuesBack() throws Exception {
        TestSupport.grant();
        box.SetAiColor(2, 1);
        box.SetPQModuleDemoAisrWin(1);
        Map<String, Integer> originals = new LinkedHashMap<>();
        originals.put("side", 0);
        originals.put("color", 0);
        DiagnosticsHelper.applyRestoration(context, originals);
        assertEquals(0, box.GetAiColor());
        assertEquals(0, box.GetPQModuleDemoAisrWin());
    }

    @Test public void applyRestorationRunsTheDemoLastAndCollectsEveryError() throws Exception {
        TestSupport.grant();
        Map<String, Integer> desired = new LinkedHashMap<>();
        desired.put("demo", 1);
        desired.put("color", 5);
        assertThrows(IllegalArgumentException.class, () -> DiagnosticsHelper.applyRestoration(context, desired));
        desired.put("color", 2);
        desired.put("info", 1);
        Exception error = assertThrows(Exception.class, () -> DiagnosticsHelper.applyRestoration(context, desired));
        // The demo comes after the other controls; each failure is kept, the read-back mismatch last.
        assertEquals("Control unavailable: info", error.getMessage());
        Throwable[] later = error.getSuppressed();
        assertEquals(2, later.length);
        assertEquals("Turn AI SR on before the demo.", later[0].getMessage());
        assertEquals("Configuration readback mismatch: demo", later[1].getMessage());
        assertEquals(2, box.GetAiColor());
    }

    @Test public void controlTestAndRecoveryAskForTheGrantThemselvesAndAreRefused() throws Exception {
        TestSupport.grant();
        AtomicBoolean cancelled = new AtomicBoolean();
        assertThrows(SecurityException.class, () -> ReentryGuard.runGuarded(new BaselineCaptureTask(context, new DisplayController((Object) context), cancelled)));
        assertNull(DiagnosticsHelper.apkFile);
        assertFalse(DiagnosticsHelper.diagnosticsPrefs(context).contains("journal"));
        TestSupport.grant();
        journal("other|firmware");
        Exception error = assertThrows(Exception.class, () -> ReentryGuard.runGuarded(new JournalRecoveryTask(context)));
        assertEquals("Firmware changed: recovery requires developer review", error.getMessage());
        assertTrue(DiagnosticsHelper.apkFile != null);
        journal(DiagnosticsHelper.deviceIdentity());
        assertThrows(SecurityException.class, () -> ReentryGuard.runGuarded(new JournalRecoveryTask(context)));
        assertTrue(DiagnosticsHelper.diagnosticsPrefs(context).contains("journal"));
    }
}
