/*
 * Drives the movie panel service, its entry activity, its key hook and its settings screen under
 * Robolectric, and checks what each one shows and sends. Most tests open the panel with opened().
 * That first read ends in the refusal because no grant is set. The test then calls
 * TestSupport.grant() and runs PanelRefresher or PanelControlTask by hand to act out the work that
 * follows a passed check. queued() catches the request that a key or click posts by holding the
 * executor and draining it. setUp clears the shared statics so that no test sees a flag left by
 * another.
 */
package info.syvolix.g2svision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.DisplayController;
import app.diagnostics.DisplayState;
import app.diagnostics.PanelControlTask;
import app.diagnostics.PanelRefresher;
import app.diagnostics.PqSnapshot;
import app.diagnostics.SettingEntry;
import app.diagnostics.SettingsStore;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.droidlogic.app.SystemControlManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The movie panel (jobs P1-P6) and the rules its steps rest on. */
@RunWith(RobolectricTestRunner.class)
public class MoviePanelTest {
    /**
     * The tests compare whole status strings, so any change to this wording in the service has to
     * be made here too.
     */
    private static final String REFUSAL = "Error: App integrity check failed.";
    /**
     * The keys title shows this next to the refusal; P2 also expects the refresh button to hold
     * focus at that point.
     */
    private static final String RETRY = "Press Refresh to retry";

    @Before public void setUp() throws Exception {
        // reset clears the grant fields and puts the device controls back to their first values,
        // so every test starts refused and with default settings. The two statics are cleared by
        // hand because they outlive any one service or hook instance.
        TestSupport.reset();
        MoviePanelService.panelShowing = false;
        MoviePanelKeysService.capturing = false;
    }

    /** Opens the panel with overlay permission and waits for its first read, refused by the access check. */
    private static ServiceController<MoviePanelService> opened() throws Exception {
        // Without this the service shows a toast and stops itself, as
        // serviceShowsOnlyWithOverlayPermission shows.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<MoviePanelService> controller =
                Robolectric.buildService(MoviePanelService.class, new Intent("OPEN")).create().startCommand(0, 1);
        // The first read runs off the main thread and posts its answer back. Waiting until loading
        // clears means the refusal is already on screen when the caller looks.
        TestSupport.waitFor(() -> !controller.get().loading);
        return controller;
    }

    /** Behind the access check: the read that follows requestGrant and the refresher that shows it. */
    private static void readRows(MoviePanelService service) throws Exception {
        TestSupport.grant();
        // Passing the service's current generation keeps the result from being dropped as stale
        // (see staleRequestsAndResultsAreDropped). The PQ state is read fresh under the grant, and
        // the other slots stay null because only the PQ rows are needed.
        new PanelRefresher(service, service.generation, null, new SettingsStore(service).readPqState(), null, null).run();
        // Runs anything the refresher posted that is already due on the paused main looper.
        idle(0);
    }

    /** The request the action queues, taken off the held executor (which is then shut down). */
    private static PanelControlTask queued(MoviePanelService service, Runnable action) {
        CountDownLatch hold = new CountDownLatch(1);
        // This blocker waits on a latch that nothing counts down, so it holds the executor's
        // worker and whatever the action submits stays queued instead of running.
        service.executor.execute(() -> { try { hold.await(); } catch (InterruptedException ignored) { } });
        action.run();
        // shutdownNow interrupts the blocker, which swallows the interrupt and ends, and returns
        // the tasks still queued; the first PanelControlTask among them is the request. The
        // executor takes no new work after this, so each test calls queued at most once per
        // service.
        for (Runnable task : service.executor.shutdownNow()) if (task instanceof PanelControlTask) return (PanelControlTask) task;
        // Null means the action queued no control task, for example a step that was clamped at its
        // limit.
        return null;
    }

    private static List<String> rows(MoviePanelService service) {
        // Each entry reads label, a line break, then the value between ‹ and ›, in the order of
        // keyButtons.
        ArrayList<String> rows = new ArrayList<>();
        for (Button button : service.keyButtons) rows.add(button.getText().toString());
        return rows;
    }

    /**
     * Moves the paused main looper's clock forward and runs what falls due. This is how the tests
     * let the 300 ms hide delay and the 1100 ms after a withdrawn permission pass.
     */
    private static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    private static KeyEvent key(int action, int code) { return new KeyEvent(action, code); }

    // P1
    @Test public void entryActivitySendsEachActionToTheServiceAndFinishes() {
        Application application = RuntimeEnvironment.getApplication();
        // Both short actions reach the service by name: the entry activity turns the TOGGLE_PANEL
        // and OPEN_PANEL intents into TOGGLE and OPEN.
        for (String action : new String[] {"TOGGLE", "OPEN"}) {
            Activity entry = Robolectric.buildActivity(MoviePanelEntryActivity.class,
                    new Intent("info.syvolix.g2svision." + action + "_PANEL")).create().get();
            // The entry activity finishes at once, so it never stays on screen over the video.
            assertTrue(entry.isFinishing());
            Intent sent = shadowOf(application).getNextStartedService();
            assertEquals(MoviePanelService.class.getName(), sent.getComponent().getClassName());
            assertEquals(action, sent.getAction());
        }
        // CLOSE_PANEL stops the service outright instead of starting it with an action.
        Activity entry = Robolectric.buildActivity(MoviePanelEntryActivity.class,
                new Intent("info.syvolix.g2svision.CLOSE_PANEL")).create().get();
        assertTrue(entry.isFinishing());
        assertEquals(MoviePanelService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    // P1
    @Test public void serviceShowsOnlyWithOverlayPermission() throws Exception {
        // Without overlay permission the service shows the toast, builds no layout and stops
        // itself.
        ShadowSettings.setCanDrawOverlays(false);
        MoviePanelService refused = Robolectric.buildService(MoviePanelService.class, new Intent("TOGGLE")).create().startCommand(0, 1).get();
        assertEquals("Allow display over other apps to open the panel.", ShadowToast.getTextOfLatestToast());
        assertNull(refused.panelLayout);
        assertTrue(shadowOf(refused).isStoppedBySelf());

        MoviePanelService service = opened().get();
        assertTrue(MoviePanelService.panelShowing);
        assertTrue(service.panelLayout.isAttachedToWindow());
        // TOGGLE on a showing panel clears panelShowing at once, while the layout is removed only
        // after a delay.
        service.onStartCommand(new Intent("TOGGLE"), 0, 2);
        assertFalse(MoviePanelService.panelShowing);
        // OPEN sent during that delay brings the panel back. After 300 ms it is still attached, so
        // the pending removal does not take it away.
        service.onStartCommand(new Intent("OPEN"), 0, 3);
        idle(300);
        assertTrue(MoviePanelService.panelShowing);
        assertTrue(service.panelLayout.isAttachedToWindow());
        // A second TOGGLE lets the removal go through: after 300 ms the layout is gone and the
        // service has stopped itself.
        service.onStartCommand(new Intent("TOGGLE"), 0, 4);
        idle(300);
        assertNull(service.panelLayout);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // TOGGLE on the stopped service shows the panel again from scratch.
        service.onStartCommand(new Intent("TOGGLE"), 0, 5);
        idle(0);
        assertTrue(service.panelLayout.isAttachedToWindow());
        // Withdrawing the permission while the panel shows removes it within 1100 ms of looper
        // time, with no key or intent involved.
        ShadowSettings.setCanDrawOverlays(false);
        idle(1100);
        assertNull(service.panelLayout);
    }

    // P2
    @Test public void panelShowsTheRefusalAndBehindTheCheckOneRowPerSetting() throws Exception {
        MoviePanelService service = opened().get();
        // The first read is refused. The status holds the refusal, the title holds the retry hint,
        // and focus sits on Refresh so a remote can retry with one press.
        assertEquals(REFUSAL, service.statusView.getText().toString());
        assertEquals(RETRY, service.keysTitle.getText().toString());
        assertTrue(service.refreshButton.hasFocus());

        // Mode 2 set beforehand makes the fourth row read Medium, which shows the rows come from
        // the device and are not fixed defaults.
        SystemControlManager.getInstance().SetAipqMode(2, 1);
        readRows(service);
        assertEquals(List.of("AI SR\n‹  Off  ›", "DEMO\n‹  Off  ›", "Demo side\n‹  Right  ›", "AI PQ\n‹  Medium  ›",
                "AI Color\n‹  Off  ›"), rows(service));
        assertEquals("Read back from the device", service.statusView.getText().toString());
        // After a successful read, focus moves from Refresh to the first row.
        assertTrue(service.keyButtons.get(0).hasFocus());
    }

    // P3
    @Test public void dpadStepChangesTheStandInValueAndItsRow() throws Exception {
        MoviePanelService service = opened().get();
        readRows(service);
        // DPAD right on the focused first row queues key sr with value 1, one step up from the
        // reset value 0.
        PanelControlTask task = queued(service, () -> service.panelLayout.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertEquals("sr", task.request.key);
        assertEquals(1, task.value);

        // Behind the check: the controller call that follows requestGrant, then the result.
        TestSupport.grant();
        // buildQuery runs the write and returns the snapshot. The refresher then takes the task's
        // own token and extra, the same ones the executor's task would pass.
        PqSnapshot changed = MoviePanelService.buildQuery(new SettingsStore(service), task.request, task.value);
        new PanelRefresher(service, task.token, null, changed, null, task.extra).run();
        // The device reads back 1 and the first row now shows Low.
        assertEquals(1, SystemControlManager.getInstance().GetAisrMode());
        assertEquals("AI SR\n‹  Low  ›", service.keyButtons.get(0).getText().toString());
        // Showing the result clears loading.
        assertFalse(service.loading);
    }

    // P4
    @Test public void panelChromeHidesRefreshesShowsHelpAndOpensDiagnostics() throws Exception {
        ServiceController<MoviePanelService> controller = opened();
        MoviePanelService service = controller.get();
        readRows(service);
        // Focusing a row replaces the retry text with that setting's help and the key hints.
        service.keyButtons.get(1).requestFocus();
        assertEquals("Shows the processed and the original picture side by side.\nLeft / right change · OK steps · Back closes",
                service.keysTitle.getText().toString());

        // Refresh shows Reading… at once. The new read still comes back refused, even though
        // readRows ran behind a grant.
        service.refreshButton.performClick();
        assertEquals("Reading…", service.statusView.getText().toString());
        TestSupport.waitFor(() -> !service.loading);
        assertEquals(REFUSAL, service.statusView.getText().toString());

        // Back is consumed on key down without hiding anything; the hide happens on the up event.
        assertTrue(service.panelLayout.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(MoviePanelService.panelShowing);
        service.panelLayout.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertHidden(service);

        // The close intent is the first action of the foreground notification. It is replayed
        // below as the third way to hide the panel.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent close = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Each hide path starts from a freshly opened panel: Escape key up, the Close button, and
        // the notification's close intent.
        for (Runnable hide : new Runnable[] {
                () -> service.panelLayout.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE)),
                () -> TestSupport.find(service.panelLayout, "Close").performClick(),
                () -> service.onStartCommand(close, 0, 3)}) {
            // Reopening through the controller goes through onStartCommand, as a start from the
            // system would.
            controller.withIntent(new Intent("OPEN")).startCommand(0, 2);
            assertTrue(MoviePanelService.panelShowing);
            hide.run();
            assertHidden(service);
        }

        controller.withIntent(new Intent("OPEN")).startCommand(0, 4);
        // The diagnostics button starts DiagnosticActivity and removes the panel right away,
        // without the 300 ms wait.
        TestSupport.find(service.panelLayout, "Диагностика ТВ-бокса").performClick();
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(DiagnosticActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(service.panelLayout);
    }

    private static void assertHidden(MoviePanelService service) {
        // The flag drops at once, while the layout is removed only after 300 ms of looper time;
        // the checks follow that order.
        assertFalse(MoviePanelService.panelShowing);
        idle(300);
        assertNull(service.panelLayout);
    }

    // P5
    @Test public void keyHookTogglesOnTheBoundKeyAndPassesKeysWhileCapturing() {
        MoviePanelKeysService hook = Robolectric.buildService(MoviePanelKeysService.class).create().get();
        Application application = RuntimeEnvironment.getApplication();
        KeyEvent down = key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE);
        // While the binding is disabled, which is the default, the hook passes every key through.
        assertFalse(hook.onKeyEvent(down));
        // commit writes synchronously, so the very next event already sees the binding as on.
        hook.getSharedPreferences("movie_panel_keys", 0).edit().putBoolean("enabled", true).commit();

        // With the binding on, the bound key's down sends TOGGLE. Its repeat and its up are
        // consumed without sending anything, so one press toggles only once.
        assertTrue(hook.onKeyEvent(down));
        assertEquals("TOGGLE", shadowOf(application).getNextStartedService().getAction());
        assertTrue(hook.onKeyEvent(KeyEvent.changeTimeRepeat(down, 1, 1)));
        assertTrue(hook.onKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_BLUE)));
        assertNull(shadowOf(application).getNextStartedService());
        // Keys other than the bound one still pass through.
        assertFalse(hook.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));

        // While the settings screen is capturing, even the bound key passes, so the screen can
        // receive it.
        MoviePanelKeysService.capturing = true;
        assertFalse(hook.onKeyEvent(down));
        assertNull(shadowOf(application).getNextStartedService());
    }

    // P6
    @Test public void settingsScreenCapturesAColourKeyRefusesOthersAndCancelsOnBack() {
        MoviePanelSettingsActivity screen = Robolectric.setupActivity(MoviePanelSettingsActivity.class);
        // With nothing stored, the status names the blue key as the binding.
        assertTrue(screen.statusText.getText().toString(), screen.statusText.getText().toString().contains("Key: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_PROG_BLUE)));
        TestSupport.find(screen.contentLayout, "Capture a key").performClick();
        assertTrue(MoviePanelKeysService.capturing);
        assertEquals("Press a colour key or F1–F12 now. BACK cancels.", screen.statusText.getText().toString());

        // A key that is neither a colour key nor F1–F12 is consumed with a refusal, and capture
        // goes on.
        assertTrue(screen.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("This key is reserved. Press a colour key or F1–F12.", screen.statusText.getText().toString());
        // A colour key ends capture in both the screen and the hook, and is stored under key in
        // movie_panel_keys.
        assertTrue(screen.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED)));
        assertFalse(MoviePanelKeysService.capturing);
        assertEquals(KeyEvent.KEYCODE_PROG_RED, screen.getSharedPreferences("movie_panel_keys", 0).getInt("key", 0));
        assertTrue(screen.statusText.getText().toString().contains("Key: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_PROG_RED)));

        TestSupport.find(screen.contentLayout, "Capture a key").performClick();
        // Back cancels capture. Both of its events are consumed, the screen does not finish, and
        // the stored key stays red.
        assertTrue(screen.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.capturing || MoviePanelKeysService.capturing || screen.isFinishing());
        assertEquals(KeyEvent.KEYCODE_PROG_RED, screen.getSharedPreferences("movie_panel_keys", 0).getInt("key", 0));
        assertTrue(screen.statusText.getText().toString().contains("Key: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_PROG_RED)));
    }

    // P6: the other buttons of the screen and the main screen's entry button.
    @Test public void settingsButtonsRunTheirActions() {
        Activity host = Robolectric.setupActivity(Activity.class);
        LinearLayout layout = new LinearLayout(host);
        // Any activity can host the entry button; clicking the first child it adds opens the
        // settings screen.
        MoviePanelSettingsActivity.addEntryButton(host, layout);
        layout.getChildAt(0).performClick();
        assertEquals(MoviePanelSettingsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        MoviePanelSettingsActivity screen = Robolectric.setupActivity(MoviePanelSettingsActivity.class);
        ShadowSettings.setCanDrawOverlays(false);
        // Without overlay permission, both buttons send the user to the system overlay permission
        // screen.
        for (String button : new String[] {"Allow display", "Preview the panel"}) {
            TestSupport.find(screen.contentLayout, button).performClick();
            assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(screen).getNextStartedActivity().getAction());
        }
        ShadowSettings.setCanDrawOverlays(true);
        // With permission granted, Preview opens the panel through the OPEN_PANEL action.
        TestSupport.find(screen.contentLayout, "Preview the panel").performClick();
        assertEquals("info.syvolix.g2svision.OPEN_PANEL", shadowOf(screen).getNextStartedActivity().getAction());
        TestSupport.find(screen.contentLayout, "Open accessibility").performClick();
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

        // Storing F1 first proves that Use the blue key really resets the key. The switch then
        // turns the binding on from its default of off, so the status ends with both parts.
        screen.getSharedPreferences("movie_panel_keys", 0).edit().putInt("key", KeyEvent.KEYCODE_F1).commit();
        TestSupport.find(screen.contentLayout, "Use the blue key").performClick();
        TestSupport.find(screen.contentLayout, "Switch the key binding").performClick();
        assertTrue(screen.statusText.getText().toString(), screen.statusText.getText().toString().endsWith("Key: " + KeyEvent.keyCodeToString(KeyEvent.KEYCODE_PROG_BLUE) + "  ·  Binding: on"));
        TestSupport.find(screen.contentLayout, "Copy the commands").performClick();
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        // The copied text includes a shell line that starts the entry activity with the
        // TOGGLE_PANEL action.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("/.MoviePanelEntryActivity -a info.syvolix.g2svision.TOGGLE_PANEL"));
        TestSupport.find(screen.contentLayout, "Back").performClick();
        assertTrue(screen.isFinishing());
    }

    @Test public void stepWrapsOnClickAndClampsOnDpadAndAtTheDividerFloor() throws Exception {
        // Mode 3 is the top value here, so a DPAD right from this row has nowhere to go.
        SystemControlManager.getInstance().SetAisrMode(3, 1);
        MoviePanelService service = opened().get();
        readRows(service);
        // DPAD right at the top is clamped: nothing is queued and loading stays false.
        service.panelLayout.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(service.loading);
        // A step down on this rk_ratio entry, which sits at the divider floor, is refused in the
        // same way.
        service.stepControl(new SettingEntry("rk_ratio", 10, 90, 10), -1, false);
        assertFalse(service.loading);
        // A click wraps instead of clamping, so from the top value 3 the queued request carries 0.
        assertEquals(0, queued(service, () -> service.keyButtons.get(0).performClick()).value);
    }

    @Test public void buildCommandMapsEachKeyOnTheRockchipTools() throws Exception {
        // Switches the Build fields to the rockchip profile before the panel is built.
        TestSupport.device("rockchip");
        MoviePanelService service = opened().get();
        assertEquals(REFUSAL, service.statusView.getText().toString());
        TestSupport.grant();
        // Each buildCommand call writes one key and returns the resulting state. Only the last
        // state is kept, because the rows below show all five writes.
        DisplayController controller = new DisplayController(service);
        MoviePanelService.buildCommand(controller, new SettingEntry("rk_colour2", 50, 100, 5), 40);
        MoviePanelService.buildCommand(controller, new SettingEntry("rk_ratio", 20, 90, 10), 0);
        MoviePanelService.buildCommand(controller, new SettingEntry("rk_dolby", 0, 1, 1), 1);
        MoviePanelService.buildCommand(controller, new SettingEntry("rk_priority", 1, 1, 1), 0);
        DisplayState state = MoviePanelService.buildCommand(controller, new SettingEntry("rk_demo", 0, 1, 1), 1);
        // rk_sharp has no mapping here and is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> MoviePanelService.buildCommand(controller, new SettingEntry("rk_sharp", 0, 1, 1), 1));

        // containsAll is used because the list also holds rows not set here. rk_ratio 0 shows as
        // Divider 10, rk_dolby 1 as LLDV and rk_priority 0 as Graphics.
        new PanelRefresher(service, service.generation, null, null, state, null).run();
        List<String> rows = rows(service);
        assertTrue(rows.toString(), rows.containsAll(List.of("DEMO\n‹  On  ›", "Divider\n‹  10  ›", "Saturation\n‹  40  ›",
                "Contrast\n‹  50  ›", "Dolby Vision preference\n‹  LLDV  ›", "Dolby Vision priority\n‹  Graphics  ›")));
    }

    @Test public void staleRequestsAndResultsAreDropped() throws Exception {
        MoviePanelService service = opened().get();
        TestSupport.grant();
        // A control task one generation old does nothing, so the grant is left exactly as it was
        // set.
        new PanelControlTask(service, service.generation - 1, null, 0, null).run();
        assertEquals("control", DiagnosticsHelper.grantedOperation);

        service.statusView.setText("kept");
        // A late refresher from an older generation must not overwrite the status.
        new PanelRefresher(service, service.generation - 1, "late", null, null, null).run();
        assertEquals("kept", service.statusView.getText().toString());
    }
}
