/*
 * Checks the rockchip screen end to end, along with DisplayController's property and colour
 * writes, against device tools that keep their state as files under STATE. The screen tests go
 * through start(), which lets MainActivity hand over and waits for a first read that ends refused.
 * The other tests call TestSupport.grant() and drive DisplayController or the option suppliers
 * directly. props and colour read the stored values back through getprop and the colour files, so
 * each assertion compares stored state, not just the screen.
 */
package info.syvolix.g2svision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.diagnostics.ControlOptions;
import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.DisplayController;
import app.diagnostics.DisplayState;
import app.diagnostics.IndexedOptionSupplier;
import app.diagnostics.MultiTaskRunnable;
import app.diagnostics.OptionSupplier;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** K1: the SK3 screen, and DisplayController's rules on the Rockchip tool stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RockchipActivityTest {
    /**
     * The state can be moved with G2_ROCKCHIP_STATE. TestSupport.reset deletes this folder, so
     * every test starts with no stored values.
     */
    static final File STATE = new File(System.getenv().getOrDefault("G2_ROCKCHIP_STATE", "/tmp/g2-rockchip-state"));
    /**
     * The numbers passed to props are indices into this array.
     */
    static final String[] KEYS = DisplayController.propertyKeys;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        // Every test uses the rockchip profile so that MainActivity hands over to
        // RockchipActivity.
        TestSupport.device("rockchip");
    }

    /** The launcher hands the SK3 over to RockchipActivity; its first read has come back. */
    static RockchipActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity finishes and starts the next screen. That started intent is reused to build
        // RockchipActivity, so any extras carry over.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(main.isFinishing());
        RockchipActivity activity = Robolectric.buildActivity(RockchipActivity.class, next).setup().get();
        // checking stays true while a read runs off the main thread.
        TestSupport.waitFor(() -> !activity.checking);
        return activity;
    }

    static View root(RockchipActivity activity) { return activity.getWindow().getDecorView(); }

    static void click(RockchipActivity activity, String text) { TestSupport.find(root(activity), text).performClick(); }

    /**
     * Each channel is one file named by its number, holding the value as text.
     */
    static String colour(int channel) throws Exception { return new String(Files.readAllBytes(new File(STATE, "colours/" + channel).toPath())); }

    /** The stored values of the given keys, as the box's getprop reads them back. */
    static String props(int... keys) {
        StringBuilder values = new StringBuilder();
        // Values are joined by single spaces, for example "0 1 1" for props(0, 1, 2). A key with
        // no stored value reads as empty, so props(1) is "" before any write.
        for (int key : keys) values.append(values.length() == 0 ? "" : " ").append(DisplayController.runCommand("/system/bin/getprop", KEYS[key]));
        return values.toString();
    }

    /** Writes colour channel n through the box's service tool (code 19 + n), as another app could. */
    static void writeColour(int channel, int value) {
        // Channel 2, for example, goes out as code 21.
        DisplayController.runCommand("/system/bin/service", "call", "drm_device_management", String.valueOf(19 + channel), "i32", "0", "i32", String.valueOf(value));
    }

    static DisplayController controller() throws Exception {
        // The grant comes first so the controller's calls pass the check.
        TestSupport.grant();
        return new DisplayController(RuntimeEnvironment.getApplication());
    }

    @Test public void throughTheScreenEveryProbeEndsInTheRefusal() throws Exception {
        RockchipActivity activity = start();
        String refusal = "Error: " + DiagnosticsHelper.localizedString(activity, R.string.integrity_rejected);
        assertEquals(refusal, activity.messageView.getText().toString());
        // While a check runs, clicks are dropped.
        activity.checking = true;
        click(activity, "Colour");
        assertEquals("PROCESSING", activity.currentTab);
        activity.checking = false;
        // This button starts a probe. It ends refused, shows Processing: — and writes nothing to
        // the properties.
        click(activity, "MEMC + SR");
        assertTrue(activity.checking);
        TestSupport.waitFor(() -> !activity.checking);
        assertEquals(refusal, activity.messageView.getText().toString());
        assertNotNull(TestSupport.find(root(activity), "Processing: —"));
        assertEquals("", props(1));
        // A focused button shows its description: the enhancement "+" (tags count the tab's buttons).
        View plus = root(activity).findViewWithTag("PROCESSING-5");
        // Calling the listener directly acts out focus moving to the button.
        plus.getOnFocusChangeListener().onFocusChange(plus, true);
        assertEquals(DiagnosticsHelper.localizedString(activity, R.string.mp_level_help), activity.descriptionView.getText().toString());
        // The Dolby tab's "?" shows its message and probes again.
        click(activity, "Dolby Vision");
        click(activity, "?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's first text is its message.
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).get(0).startsWith("Manual setting"));
        TestSupport.waitFor(() -> !activity.checking);
        assertEquals(refusal, activity.messageView.getText().toString());
        click(activity, "System");
        assertNotNull(TestSupport.find(root(activity), "Диагностика"));
    }

    @Test public void behindTheCheckPresetColourAndDolbyChangeTheBoxAndShow() throws Exception {
        RockchipActivity activity = start();
        TestSupport.grant();
        activity.displayController = new DisplayController(activity);
        // The (3, 4) supplier writes the preset row 0 1 1, and the runnable then shows the new
        // processing label.
        new MultiTaskRunnable(activity, new IndexedOptionSupplier(activity, 3, 4).get(), null, null, 2).run();
        assertEquals("0 1 1", props(0, 1, 2));
        assertNotNull(TestSupport.find(root(activity), "Processing: MEMC + SR"));
        // The (1, 1) supplier moves channel 1 from its unset value of 50 to 55, and the Colour tab
        // shows it as contrast.
        new MultiTaskRunnable(activity, new IndexedOptionSupplier(activity, 1, 1).get(), null, null, 2).run();
        assertEquals("55", colour(1));
        click(activity, "Colour");
        assertNotNull(TestSupport.find(root(activity), DiagnosticsHelper.localizedString(activity, R.string.mp_contrast) + ": 55"));
        // ControlOptions(2) stores dovi-ll under KEYS[11].
        new MultiTaskRunnable(activity, new ControlOptions(activity, 2).get(), null, null, 2).run();
        assertEquals("dovi-ll", props(11));
        click(activity, "Dolby Vision");
        assertNotNull(TestSupport.find(root(activity), "Dolby Vision preference: dovi-ll"));
    }

    @Test public void presetsWriteTheirRowAndPresetOffAlsoClearsContrast() throws Exception {
        DisplayController controller = controller();
        // Contrast goes on first, so preset 0 can be seen to turn it off again.
        controller.setContrastEnabled(true);
        String[] rows = {"0 0 0", "1 0 0", "0 1 0", "0 1 1"};
        // Going down from 3, each preset overwrites the last. Preset 1, for example, leaves keys
        // 0–2 at 1 0 0, and keys 4 and 5 read 1 1 for every preset except 0.
        for (int preset = 3; preset >= 0; preset--) {
            DisplayState state = controller.setPreset(preset);
            assertEquals(rows[preset], props(0, 1, 2));
            assertEquals(preset, state.getPresetIndex());
            assertEquals(preset == 0 ? "0 0" : "1 1", props(4, 5));
        }
        assertThrows(IllegalArgumentException.class, () -> controller.setPreset(4));
    }

    @Test public void osdModesSetTheirFourFlags() throws Exception {
        DisplayController controller = controller();
        // Mode 0 sets keys 7–10 to 1 1 0 0, mode 1 to all zeros and mode 2 to 0 0 1 1; mode 3 is
        // out of range.
        String[] flags = {"1 1 0 0", "0 0 0 0", "0 0 1 1"};
        for (int mode = 2; mode >= 0; mode--) {
            assertEquals(mode, controller.setOsdMode(mode).getOsdMode());
            assertEquals(flags[mode], props(7, 8, 9, 10));
        }
        assertThrows(IllegalArgumentException.class, () -> controller.setOsdMode(3));
    }

    @Test public void colourParseReadsFourWordsInRange() throws Exception {
        writeColour(0, 0);
        writeColour(1, 100);
        writeColour(2, 7);
        // The unwritten channel 3 reads 50, and both 0 and 100 are accepted, so the range is
        // inclusive.
        assertArrayEquals(new int[] {0, 100, 7, 50}, DisplayController.readColorValues());
        // A single value below 0 makes the whole read fail.
        writeColour(3, -1);
        assertThrows(IllegalArgumentException.class, DisplayController::readColorValues);
    }

    @Test public void aMismatchOrFailedReadRollsBackTheWrites() throws Exception {
        DisplayController controller = controller();
        // Preset 1 gives the baseline 1 0 0 that each rollback must restore.
        controller.setPreset(1);
        // getprop's answer is trimmed, so " 1" never reads back as written.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(KEYS[1], "1");
        values.put(KEYS[2], " 1");
        // KEYS[1], written as 1 before the mismatch on KEYS[2], goes back to 0 as well, so all
        // three still read 1 0 0.
        Exception error = assertThrows(Exception.class, () -> controller.setProperties(values));
        assertEquals("Configuration readback mismatch: " + KEYS[2], error.getMessage());
        assertEquals("1 0 0", props(0, 1, 2));
        // A colour out of range fails the final read: the preset already written goes back too.
        writeColour(2, 101);
        assertThrows(IllegalArgumentException.class, () -> controller.setPreset(3));
        assertEquals("1 0 0", props(0, 1, 2));
    }

    @Test public void onlyListedKeysAndValuesInRangeAreWritten() throws Exception {
        DisplayController controller = controller();
        assertThrows(IllegalArgumentException.class, () -> controller.setProperty("persist.sys.other", "1"));
        assertThrows(IllegalArgumentException.class, () -> controller.setDoviPreference("hdr10"));
        assertThrows(IllegalArgumentException.class, () -> controller.setDoviPriority("audio"));
        assertThrows(IllegalArgumentException.class, () -> controller.setEnhancementRate(11));
        assertThrows(IllegalArgumentException.class, () -> controller.setContrastOffsetRatio(9));
        assertThrows(IllegalArgumentException.class, () -> controller.setColor(4, 50));
        assertThrows(IllegalArgumentException.class, () -> controller.setColor(0, 101));
        // None of the refused calls created the state folder, so the checks run before any tool is
        // called.
        assertFalse(STATE.exists());
    }

    @Test public void stepsStartFromDefaultsAndStayInRange() throws Exception {
        RockchipActivity activity = start();
        TestSupport.grant();
        activity.displayController = new DisplayController(activity);
        // Reading before any write gives the defaults that the steps start from.
        activity.settings = activity.displayController.readState();
        // ControlOptions(1) steps property 3 to 6, and ControlOptions(4) sets property 6 to 40.
        assertEquals(6, step(activity, new ControlOptions(activity, 1)).getIntProperty(3, -1));
        assertEquals(40, step(activity, new ControlOptions(activity, 4)).getIntProperty(6, -1));
        // 10 is the highest rate accepted, so a step up from it stays at 10.
        activity.settings = activity.displayController.setEnhancementRate(10);
        assertEquals(10, step(activity, new ControlOptions(activity, 1)).getIntProperty(3, -1));
        // From 85, ControlOptions(3) reaches 90.
        activity.settings = activity.displayController.setContrastOffsetRatio(85);
        assertEquals(90, step(activity, new ControlOptions(activity, 3)).getIntProperty(6, -1));
        // Colour steps clamp at both ends: 3 goes down to 0 and 98 goes up to 100, never below 0
        // or past 100.
        writeColour(0, 3);
        writeColour(1, 98);
        activity.settings = activity.displayController.readState();
        assertEquals(0, step(activity, new IndexedOptionSupplier(activity, 0, 0)).colors[0]);
        assertEquals(100, step(activity, new IndexedOptionSupplier(activity, 1, 1)).colors[1]);
    }

    /**
     * The result is stored as the activity's settings, so the next supplier starts from it, and is
     * returned for the assertion.
     */
    static DisplayState step(RockchipActivity activity, OptionSupplier action) { return activity.settings = action.get(); }
}
