/*
 * Starts MainActivity under Robolectric for a chosen device kind and checks what its controls do
 * to the footer, the device label, the rows on screen and the shared SystemControlManager. Without
 * a grant every control ends in the REFUSED footer. The behind helper then grants access, runs the
 * task a control would hand to runTask and feeds its result to a StatusUpdateTask, so the tests
 * cover both the refusal and the granted path. start and click wait for busy to drop, and
 * SettingsStore is also called directly to check its access and value rules.
 */
package info.syvolix.g2svision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.diagnostics.ActionRunner;
import app.diagnostics.ControlResultUiTask;
import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.ProcessingTask;
import app.diagnostics.ResultTask;
import app.diagnostics.SettingsStore;
import app.diagnostics.StateQueryTask;
import app.diagnostics.StatusUpdateTask;
import app.diagnostics.ValueQueryTask;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.droidlogic.app.SystemControlManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

/** The main screen's jobs M1-M9 and the rules of its control path. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the footer expected whenever the access check refuses a control operation.
     */
    static final String REFUSED = "Not completed: App integrity check failed.";
    /**
     * The tests write and read box values through this instance and expect the activity's tasks to
     * see the same values.
     */
    final SystemControlManager box = SystemControlManager.getInstance();

    @Before public void setUp() throws Exception { TestSupport.reset(); }

    MainActivity start(String device) throws Exception {
        // The device kind has to be set before the activity is built because setup chooses the
        // screen from it, as sk3OpensTheRockchipScreen shows; the wait then lets the initial read
        // finish.
        TestSupport.device(device);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> !activity.busy);
        return activity;
    }

    TextView find(MainActivity activity, String text) { return TestSupport.find(activity.getWindow().getDecorView(), text); }

    /** Clicks a control on the screen and returns the footer once the work is back. */
    String click(MainActivity activity, View control) throws Exception {
        control.performClick();
        // Waiting for busy to drop makes the footer that of the finished work.
        TestSupport.waitFor(() -> !activity.busy);
        return activity.footerText.getText().toString();
    }

    String click(MainActivity activity, String text) throws Exception { return click(activity, find(activity, text)); }

    /** The level button of the row under the given title. */
    View level(MainActivity activity, String title, int level) {
        // The level buttons sit in the view right after the title label under the same parent, and
        // level picks the child, so level 3 is the fourth button.
        View label = TestSupport.find(activity.content, title);
        ViewGroup content = (ViewGroup) label.getParent();
        return ((ViewGroup) content.getChildAt(content.indexOfChild(label) + 1)).getChildAt(level);
    }

    /** Behind the access check: the task a control hands to runTask, then the screen step with its result. */
    void behind(MainActivity activity, ResultTask task) throws Exception {
        TestSupport.grant();
        // With settings null the state has not been read, so ProcessingTask(activity, 0) runs
        // first; startShowsDeviceRefusedReadAndNotice shows that task reading the state.
        if (activity.settings == null) new ProcessingTask(activity, 0).run();
        // task.run() is evaluated before StatusUpdateTask is built, so a throwing task stops here
        // with the screen untouched, and aiPqLevelInfoAndDescription reads that exception's
        // message.
        new StatusUpdateTask(activity, activity.handler, new ActionRunner(activity, 14), task.run(), "done", false, null).run();
    }

    @Test public void startShowsDeviceRefusedReadAndNotice() throws Exception {
        MainActivity activity = start("amlogic");
        // Before a grant the state is not read, so the label carries the suffix and the footer
        // carries the refusal.
        assertEquals("robolectric / Amlogic • state not read", activity.deviceLabel.getText().toString());
        assertEquals(REFUSED, activity.footerText.getText().toString());
        // The notice's positive button leads to DiagnosticActivity, and idling the looper runs the
        // work the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DiagnosticActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With mode 3 set on the box, a granted read shows AI SR on at level 3 and drops the
        // suffix.
        box.SetAisrMode(3, 1);
        behind(activity, new ProcessingTask(activity, 0));
        assertEquals("robolectric / Amlogic", activity.deviceLabel.getText().toString());
        assertNotNull(find(activity, "AI SR: On"));
        assertNotNull(find(activity, "AI SR: 3"));
    }

    @Test public void laterRemembersTheNotice() throws Exception {
        start("amlogic");
        // The negative choice is remembered, and clearing the dialog record before the second
        // start means a null really shows that no notice appeared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        start("amlogic");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void sk3OpensTheRockchipScreen() throws Exception {
        TestSupport.device("rockchip");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On this device kind MainActivity hands over to RockchipActivity and finishes during
        // setup, so the busy wait of start is not used.
        assertTrue(activity.isFinishing());
        assertEquals(RockchipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void srLevelReachesTheBoxAndPreviewsOnFocus() throws Exception {
        MainActivity activity = start("amlogic");
        TextView high = find(activity, "High");
        // Focus alone moves the preview, and the High button maps to level 3.
        assertTrue(high.requestFocus());
        assertEquals(3, activity.preview.level);
        assertEquals(REFUSED, click(activity, high));
        // Granted, the query task writes level 3 to the box and the row label shows it.
        behind(activity, new ValueQueryTask(activity, "AisrMode", 3, 1));
        assertEquals(3, box.GetAisrMode());
        assertNotNull(find(activity, "AI SR: 3"));
        assertEquals(REFUSED, click(activity, "AI SR: On"));
    }

    @Test public void demoAsksForOverlayThenSwitchesOnTheBox() throws Exception {
        MainActivity activity = start("amlogic");
        // Without overlay permission the demo button only opens the system overlay-permission
        // screen.
        click(activity, "DEMO: Off");
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // With permission granted, the same click reaches the access check and is refused.
        assertEquals(REFUSED, click(activity, "DEMO: Off"));
        box.SetAisrMode(2, 1);
        // Granted, the state query and ProcessingTask 3 switch the box demo on, set its window
        // value to 1 and start DemoOverlayService.
        behind(activity, new StateQueryTask(activity, true));
        behind(activity, new ProcessingTask(activity, 3));
        assertEquals(1, box.GetPQModuleDemoState(1));
        assertEquals(1, box.GetPQModuleDemoAisrWin());
        assertNotNull(find(activity, "DEMO: On"));
        assertEquals(DemoOverlayService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the service start without running it, so after 1 s no divider
        // is shown and the footer reports that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Demo divider not shown", activity.footerText.getText().toString());
    }

    @Test public void aiPqLevelInfoAndDescription() throws Exception {
        MainActivity activity = start("amlogic");
        click(activity, "AI PQ");
        // The focus listener is called directly, so the preview moves to row 1 and the description
        // text is filled.
        find(activity, "AI PQ info").getOnFocusChangeListener().onFocusChange(find(activity, "AI PQ info"), true);
        assertEquals(1, activity.preview.rowIndex);
        assertTrue(activity.descriptionText.getText().toString().startsWith("AI PQ recognises"));
        assertEquals(REFUSED, click(activity, level(activity, "AI PQ", 2)));
        behind(activity, new ValueQueryTask(activity, "AipqMode", 2, 1));
        assertEquals(2, box.GetAipqMode());
        assertNotNull(find(activity, "AI PQ: 2"));
        assertEquals(REFUSED, click(activity, "AI PQ info: Off"));
        // Switching the info on needs scene data: refused while nothing plays, done once the box recognises scenes.
        assertEquals("AI PQ info needs AI PQ on and scene data.", assertThrows(Exception.class, () -> behind(activity, new ProcessingTask(activity, 2))).getMessage());
        // Scene data on the box together with the secure-settings permission is what lets
        // switching the info on succeed.
        box.aiScenes = "faces,sky";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        // ProcessingTask 2 toggles the info, so the first run sets the property true and the
        // second sets it false; each read uses the opposite default, so the property must really
        // be set.
        behind(activity, new ProcessingTask(activity, 2));
        assertTrue(box.getPropertyBoolean("persist.vendor.sys.aipq.info", false));
        assertNotNull(find(activity, "AI PQ info: On"));
        behind(activity, new ProcessingTask(activity, 2));
        assertFalse(box.getPropertyBoolean("persist.vendor.sys.aipq.info", true));
        assertNotNull(find(activity, "AI PQ info: Off"));
    }

    @Test public void aiColourLevelReachesTheBox() throws Exception {
        MainActivity activity = start("amlogic");
        click(activity, "AI PQ");
        // The click lands on level 3 of the AI Color row.
        assertEquals(REFUSED, click(activity, level(activity, "AI Color", 3)));
        behind(activity, new ValueQueryTask(activity, "AiColor", 3, 1));
        assertEquals(3, box.GetAiColor());
        assertNotNull(find(activity, "AI Color: 3"));
    }

    @Test public void tox5FiltersReachTheBox() throws Exception {
        MainActivity activity = start("tox5");
        // This device kind shows the noise-reduction rows, where both filters are written and each
        // row label shows its level.
        click(activity, "Noise reduction");
        assertEquals(REFUSED, click(activity, level(activity, "Deblocking", 4)));
        behind(activity, new ValueQueryTask(activity, "DeblockMode", 4, 0));
        behind(activity, new ValueQueryTask(activity, "NoiseReductionMode", 2, 0));
        assertEquals(4, box.GetDeblockMode());
        assertEquals(2, box.GetNoiseReductionMode());
        assertNotNull(find(activity, "Deblocking: 4"));
        assertNotNull(find(activity, "Noise reduction: 2"));
    }

    @Test public void realtekNoiseResetAndFeaturesEndInRefusal() throws Exception {
        MainActivity activity = start("rtd1325");
        click(activity, "Noise reduction");
        assertEquals(REFUSED, click(activity, "Noise reduction: Off"));
        // Focusing a feature's level button only shows the diagram for that mode; the click on it
        // is what reaches the refusal.
        View sharpness = level(activity, "SHARPNESS", 1);
        sharpness.getOnFocusChangeListener().onFocusChange(sharpness, true);
        assertEquals(View.VISIBLE, activity.diagram.getVisibility());
        assertEquals("SHARPNESS", activity.diagram.mode);
        assertEquals(REFUSED, click(activity, sharpness));
    }

    @Test public void gb1ChecksAccessThenOpensVendorDisplay() throws Exception {
        MainActivity activity = start("gb1");
        // On this device kind the access check runs at start, so the footer already holds the
        // refusal.
        assertEquals(REFUSED, activity.footerText.getText().toString());
        assertEquals(REFUSED, click(activity, "Настройки дисплея"));
        TestSupport.grant();
        // Once granted, the task opens the vendor's display activity and the footer reports that
        // access is confirmed.
        new ControlResultUiTask(activity, null, true).run();
        assertEquals("com.realtek.slices.ucl.activity.DisplayActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.footerText.getText().toString().startsWith("Access confirmed"));
    }

    @Test public void systemTabLinksAndStatusQuery() throws Exception {
        MainActivity activity = start("amlogic");
        click(activity, "Система");
        // The system tab's links start views or other activities without going through the access
        // check.
        assertNotNull(find(activity, "Restore after reboot"));
        click(activity, "Видеоинструкция");
        assertEquals("https://youtu.be/oCvH0v_1I_w", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, "База устройств");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, "Снять дамп");
        assertEquals(DiagnosticActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "Movie panel");
        assertEquals(MoviePanelSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only the status query and refresh go through the check, so only they are refused.
        assertEquals(REFUSED, click(activity, "Проверить статус"));
        assertEquals(REFUSED, click(activity, "Refresh"));
    }

    @Test public void failedControlDropsControllerAndCancelsFollowUp() throws Exception {
        MainActivity activity = start("amlogic");
        // After a granted read the controller is loaded, and a refused control must then drop it.
        behind(activity, new ProcessingTask(activity, 0));
        assertEquals(REFUSED, click(activity, "High"));
        // Advancing 2 s gives any follow-up the control had scheduled a chance to run, yet the
        // footer must still hold the refusal and the box must stay at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(REFUSED, activity.footerText.getText().toString());
        assertEquals(0, box.GetAisrMode());
        // settings and profile go back to null, and the label falls back to the not-read suffix.
        assertNull(activity.settings);
        assertNull(activity.profile);
        assertTrue(activity.deviceLabel.getText().toString().endsWith("state not read"));
    }

    @Test public void settingsStoreChecksAccess() throws Exception {
        MainActivity activity = start("amlogic");
        // The store checks access in its constructor.
        assertThrows(SecurityException.class, () -> new SettingsStore(activity));
        TestSupport.grant();
        SettingsStore store = new SettingsStore(activity);
        // A grant limited to the read operation lets readPqState through but refuses the write,
        // which leaves the box at 0.
        DiagnosticsHelper.grantedOperation = "read";
        assertEquals(0, store.readPqState().aisrMode);
        assertThrows(Exception.class, () -> store.applyAiFeature(2, "AisrMode"));
        assertEquals(0, box.GetAisrMode());
    }

    @Test public void settingsStoreChecksValues() throws Exception {
        MainActivity activity = start("amlogic");
        TestSupport.grant();
        SettingsStore store = new SettingsStore(activity);
        // Each of these is refused: level 4 is past the highest level 3, a feature name is
        // unknown, demo side 2 is invalid, the filter call is refused on this device kind, and the
        // remote feature call throws.
        assertThrows(IllegalArgumentException.class, () -> store.applyAiFeature(4, "AisrMode"));
        assertThrows(IllegalArgumentException.class, () -> store.applyAiFeature(1, "Other"));
        assertThrows(IllegalArgumentException.class, () -> store.setDemoSide(2));
        assertThrows(IllegalArgumentException.class, () -> store.setFilterMode(1, "DeblockMode"));
        // Enabling the demo throws while the box's AI SR mode is 0, and after level 2 is applied
        // the same call succeeds.
        assertThrows(Exception.class, () -> store.setDemoEnabled(true));
        assertThrows(Exception.class, () -> store.applyAiFeatureRemote(1, "SHARPNESS"));
        // None of the refused calls may switch the demo on.
        assertEquals(0, box.GetPQModuleDemoState(1));
        store.applyAiFeature(2, "AisrMode");
        store.setDemoEnabled(true);
        // Turning AI SR off switches the demo off first.
        store.applyAiFeature(0, "AisrMode");
        assertEquals(0, box.GetPQModuleDemoState(1));
    }
}
