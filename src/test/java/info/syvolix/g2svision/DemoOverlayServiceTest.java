/*
 * Exercises DemoOverlayService under Robolectric by starting it through a ServiceController and
 * reading its overlay views back from the shadow of its windowManager. Each test then checks the
 * static dividerShown and lastError fields together with the demo state held by
 * SystemControlManager. setUp clears those statics, allows overlay drawing and sets demo state 1
 * on module 1, so each test changes only the one condition it examines. recheck fires the
 * service's two-second re-check on the paused main looper, then waits until the service has either
 * queued its next re-check or stopped itself.
 */
package info.syvolix.g2svision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.droidlogic.app.SystemControlManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** M3: the demo divider of DemoOverlayService, behind the access check on the Amlogic stand-in. */
@RunWith(RobolectricTestRunner.class)
public final class DemoOverlayServiceTest {
    /**
     * The tests change demo state through this instance and read it back here, and they expect the
     * service to act on the same values.
     */
    private final SystemControlManager amlogic = SystemControlManager.getInstance();

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        // These fields are static, so without this reset a divider or error from one test would
        // still be there in the next.
        DemoOverlayService.dividerShown = false;
        DemoOverlayService.lastError = "";
        ShadowSettings.setCanDrawOverlays(true);
        amlogic.SetAisrMode(2, 1);
        // With demo state 1 on module 1 the service keeps its line;
        // demoSwitchedOffRemovesTheLineAndStops shows that 0 makes it remove the line and stop.
        amlogic.SetPQModuleDemoState(1, 1);
    }

    private static ServiceController<DemoOverlayService> start(Intent intent) {
        // startCommand(0, 1) passes start id 1, which is the id the stop tests expect
        // stopSelfResult to report.
        return Robolectric.buildService(DemoOverlayService.class, intent).create().startCommand(0, 1);
    }

    private static List<View> overlays(DemoOverlayService service) {
        // The window manager shadow lists the views currently added, so the list size is the
        // number of overlays on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
    }

    /** Runs the 2 s re-check and waits for its answer. */
    private static void recheck(DemoOverlayService service) throws Exception {
        int request = service.requestCounter;
        // Robolectric's main looper is paused, so only advancing its clock by 2 s fires the posted
        // re-check; the counter must then have grown by exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(request + 1, service.requestCounter);
        // The outcome of the re-check is awaited, and it counts as done once recheckTask is posted
        // again or the service has stopped itself.
        TestSupport.waitFor(() -> service.mainHandler.hasCallbacks(service.recheckTask) || shadowOf(service).isStoppedBySelf());
    }

    @Test public void showsTheCentreLineRechecksItAndRemovesItOnDestroy() throws Exception {
        TestSupport.grant();
        ServiceController<DemoOverlayService> controller = start(null);
        DemoOverlayService service = controller.get();
        // The divider appears only after the start command has been handled, so the test waits for
        // the flag before inspecting views.
        TestSupport.waitFor(() -> DemoOverlayService.dividerShown);
        List<View> views = overlays(service);
        assertEquals(1, views.size());
        WindowManager.LayoutParams line = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        // The line is a full-height strip from 1 to 8 px wide; only the horizontal gravity bits
        // are compared, so any vertical gravity is allowed.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, line.height);
        assertTrue(line.width > 0 && line.width <= 8);
        assertEquals(Gravity.CENTER_HORIZONTAL, line.gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, line.type);
        // With the demo still on, one re-check must leave the single line in place and record no
        // error.
        recheck(service);
        assertTrue(DemoOverlayService.dividerShown);
        assertEquals(1, overlays(service).size());
        assertEquals("", DemoOverlayService.lastError);
        // Destroying the service must take the overlay down and clear the static flag.
        controller.destroy();
        assertTrue(overlays(service).isEmpty());
        assertFalse(DemoOverlayService.dividerShown);
    }

    @Test public void demoSwitchedOffRemovesTheLineAndStops() throws Exception {
        TestSupport.grant();
        DemoOverlayService service = start(null).get();
        TestSupport.waitFor(() -> DemoOverlayService.dividerShown);
        // Setting the demo state to 0 before the re-check is what makes the service tear down.
        amlogic.SetPQModuleDemoState(1, 0);
        recheck(service);
        assertFalse(DemoOverlayService.dividerShown);
        assertTrue(overlays(service).isEmpty());
        // Stop id 1 matches the start id passed by start().
        assertEquals(1, shadowOf(service).getStopSelfResultId());
    }

    @Test public void withoutOverlayPermissionTheDemoIsSwitchedOff() throws Exception {
        TestSupport.grant();
        // Without overlay permission the service must not draw, must switch the demo state to 0
        // itself and must store the ui_002 text as lastError.
        ShadowSettings.setCanDrawOverlays(false);
        DemoOverlayService service = start(null).get();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(0, amlogic.GetPQModuleDemoState(1));
        assertEquals(service.getString(R.string.ui_002), DemoOverlayService.lastError);
        assertTrue(overlays(service).isEmpty());
        assertFalse(DemoOverlayService.dividerShown);
    }

    /** The notification's DEMO off action asks a new grant, which the check refuses: toast and stop. */
    @Test public void notificationActionEndsInTheRefusal() throws Exception {
        TestSupport.grant();
        DemoOverlayService service = start(null).get();
        TestSupport.waitFor(() -> DemoOverlayService.dividerShown);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The first notification action's PendingIntent holds the intent it would send, and
        // delivering it with start id 2 acts as a press.
        Intent off = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(off, 0, 2);
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(service.getString(R.string.access_required), ShadowToast.getTextOfLatestToast());
        assertFalse(DemoOverlayService.lastError.isEmpty());
        // Stop id 2 shows that the stop answered the action's command, not the first start.
        assertEquals(2, shadowOf(service).getStopSelfResultId());
        assertTrue(overlays(service).isEmpty());
        // Because the action was refused, the demo state stays at 1.
        assertEquals(1, amlogic.GetPQModuleDemoState(1));
    }
}
