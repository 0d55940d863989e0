package info.syvolix.g2svision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.diagnostics.DeviceProfile;
import app.diagnostics.DiagnosticsHelper;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

/** R1: boot restore from the section on both screens, the boot broadcast and RestoreJobService. */
@RunWith(RobolectricTestRunner.class)
public final class BootRestoreTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception {
        TestSupport.reset();
    }

    private SharedPreferences prefs() {
        return DiagnosticsHelper.bootRestorePrefs(context);
    }

    private List<JobInfo> jobs() {
        return context.getSystemService(JobScheduler.class).getAllPendingJobs();
    }

    private static Button button(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The section's live status line, just above its toggle. */
    private static String status(Activity activity) {
        Button toggle = button(activity, "restore-toggle");
        ViewGroup section = (ViewGroup) toggle.getParent();
        return ((TextView) section.getChildAt(section.indexOfChild(toggle) - 1)).getText().toString();
    }

    private static MainActivity mainSystemTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.find(activity.getWindow().getDecorView(), "Система").performClick();
        return activity;
    }

    /** Clicks a section button and waits until the worker has handed the buttons back. */
    private static void click(Activity activity, String tag) throws Exception {
        Button toggle = button(activity, "restore-toggle");
        button(activity, tag).performClick();
        assertFalse(toggle.isEnabled());
        TestSupport.waitFor(toggle::isEnabled);
    }

    private String refusal(Activity activity) {
        return activity.getString(R.string.restore_error) + activity.getString(R.string.integrity_rejected);
    }

    /** Saving goes through the access check: the toggle ends in its refusal, shown in the section. */
    @Test public void mainToggleWithRestoreOffEndsInTheRefusal() throws Exception {
        MainActivity activity = mainSystemTab();
        assertEquals(activity.getString(R.string.restore_disabled), status(activity));
        assertFalse(button(activity, "restore-now").isEnabled());
        assertEquals(activity.getString(R.string.restore_enable), button(activity, "restore-toggle").getText().toString());
        click(activity, "restore-toggle");
        assertEquals(refusal(activity), status(activity));
        assertFalse(DiagnosticsHelper.isRestoreEnabled(activity));
        assertTrue(jobs().isEmpty());
    }

    /** The status line follows the preferences; Restore now schedules the job; the toggle then disables it. */
    @Test public void mainSectionFollowsPrefsRestoresNowAndDisables() throws Exception {
        MainActivity activity = mainSystemTab();
        prefs().edit().putBoolean("enabled", true).putString("status", "restored").commit();
        TestSupport.waitFor(() -> button(activity, "restore-now").isEnabled());
        assertTrue(status(activity).startsWith(activity.getString(R.string.restore_done)));
        assertEquals(activity.getString(R.string.restore_disable), button(activity, "restore-toggle").getText().toString());
        click(activity, "restore-now");
        assertEquals(activity.getString(R.string.restore_pending), status(activity).split("\n")[0]);
        assertEquals(1, jobs().size());
        assertEquals(214501, jobs().get(0).getId());
        assertEquals(1000L, jobs().get(0).getMinLatencyMillis());
        click(activity, "restore-toggle");
        assertFalse(DiagnosticsHelper.isRestoreEnabled(activity));
        assertTrue(jobs().isEmpty());
        assertTrue(status(activity).startsWith(activity.getString(R.string.restore_disabled)));
        assertFalse(button(activity, "restore-now").isEnabled());
    }

    @Test public void rockchipSystemTabToggleEndsInTheRefusal() throws Exception {
        TestSupport.device("rockchip");
        RockchipActivity activity = Robolectric.buildActivity(RockchipActivity.class).setup().get();
        button(activity, "tab-SYSTEM").performClick();
        TestSupport.waitFor(() -> !activity.checking);
        assertEquals(activity.getString(R.string.restore_disabled), status(activity));
        click(activity, "restore-toggle");
        assertEquals(refusal(activity), status(activity));
        assertFalse(DiagnosticsHelper.isRestoreEnabled(activity));
    }

    /** The boot broadcast runs BootReceiver; it schedules job 214501 only while restore is enabled. */
    @Test public void bootSchedulesTheJobOnlyWhileEnabled() throws Exception {
        boot();
        assertTrue(jobs().isEmpty());
        prefs().edit().putBoolean("enabled", true).putInt("attempts", 3).commit();
        boot();
        assertEquals(1, jobs().size());
        JobInfo job = jobs().get(0);
        assertEquals(214501, job.getId());
        assertEquals(RestoreJobService.class.getName(), job.getService().getClassName());
        assertEquals(30000L, job.getMinLatencyMillis());
        assertTrue(job.isPersisted());
        assertEquals("pending", prefs().getString("status", ""));
        assertEquals(0, prefs().getInt("attempts", -1));
    }

    private void boot() throws Exception {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("boot-restore")));
    }

    /** Runs one job on a new RestoreJobService and returns its shadow once jobFinished was called. */
    private static ShadowJobService runJob() throws Exception {
        RestoreJobService service = Robolectric.buildService(RestoreJobService.class).create().get();
        assertTrue(service.onStartJob(null));
        ShadowJobService shadow = shadowOf(service);
        TestSupport.waitFor(shadow::getIsJobFinished);
        assertTrue(service.runningJobs.isEmpty());
        return shadow;
    }

    @Test public void jobWithRestoreDisabledFinishesWithoutWork() throws Exception {
        assertFalse(runJob().getIsRescheduleNeeded());
        assertFalse(prefs().contains("attempts"));
        assertFalse(prefs().contains("status"));
    }

    /** A failing attempt is counted; it asks a retry below 5 attempts and is recorded failed at 5. */
    @Test public void failingAttemptRetriesBelowFiveAndFailsAtFive() throws Exception {
        prefs().edit().putBoolean("enabled", true).putString("status", "pending").commit();
        assertTrue(runJob().getIsRescheduleNeeded());
        assertEquals("retry", prefs().getString("status", ""));
        assertEquals(1, prefs().getInt("attempts", 0));
        prefs().edit().putInt("attempts", 4).commit();
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals("failed", prefs().getString("status", ""));
        assertEquals(5, prefs().getInt("attempts", 0));
    }

    /** A snapshot that does not fit the device ends in "invalid" without a retry. */
    @Test public void unfitSnapshotIsInvalidWithoutRetry() throws Exception {
        JSONObject envelope = new JSONObject().put("schema", 1).put("profile", DeviceProfile.detect().profileId)
                .put("firmware", DiagnosticsHelper.firmwareFingerprint()).put("values", new JSONObject().put("Unknown", "1"));
        prefs().edit().putBoolean("enabled", true).putString("snapshot", envelope.toString()).commit();
        assertFalse(runJob().getIsRescheduleNeeded());
        assertEquals("invalid", prefs().getString("status", ""));
        assertEquals(1, prefs().getInt("attempts", 0));
    }

    @Test public void stopAsksRescheduleOnlyWhileEnabledAndBelowFiveAttempts() {
        RestoreJobService service = Robolectric.buildService(RestoreJobService.class).create().get();
        assertFalse(service.onStopJob(null));
        prefs().edit().putBoolean("enabled", true).putInt("attempts", 4).commit();
        assertTrue(service.onStopJob(null));
        prefs().edit().putInt("attempts", 5).commit();
        assertFalse(service.onStopJob(null));
    }
}
