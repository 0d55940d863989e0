/*
 * These tests run the app's update path under Robolectric. The first drives the real main screen
 * until the update check shows its failure text. The rest call UpdateManifest, UpdateManager,
 * UpdateInstallerProvider and UpdateStatusView directly, each checking one rule that the check or
 * the install relies on. Every test starts from TestSupport.reset. Every test ends with
 * UpdateInstallerProvider.revokeGrant, because the provider test writes that class's static
 * grantedUri and updateFile by hand.
 */
package info.syvolix.g2svision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.DisplayController;
import app.diagnostics.TaskRunnable;
import app.diagnostics.UpdateManager;
import app.diagnostics.UpdateManifest;
import app.diagnostics.UpdateStatusView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** U1: the update check from the main screen, then the rules the check and the install rest on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The base URL the refusal cases vary: another host, plain http, an explicit port, a shorter
     * path, a ".." segment and a query string are each refused.
     */
    static final String APK_URL = "https://updates.example/g2-ai-vision/downloads/g2-ai-vision-2.apk";
    final Context context = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { TestSupport.reset(); }

    @After public void tearDown() { UpdateInstallerProvider.revokeGrant(); }

    /**
     * Builds a manifest the constructor accepts, with packageName taken from the app under test.
     * Since a missing key and an unknown key are both refused, tests change exactly one key of
     * this result with put.
     */
    JSONObject manifest(String sha256, long size) throws JSONException {
        return new JSONObject().put("schema", 1).put("packageName", context.getPackageName()).put("versionCode", 2)
            .put("versionName", "2.0").put("sha256", sha256).put("sizeBytes", size).put("minSdk", 26)
            .put("certificateSha256", "a4bd6bcac33f5b551a1751990895d43ee9d86c6e4fb1e9a6c193c6f5eef4d78a").put("url", APK_URL);
    }

    /**
     * Always writes the same three bytes, so a manifest matching this file needs sizeBytes 3 and
     * the digest sha256 computes for it.
     */
    File apk(String name) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    static String sha256(File file) throws Exception {
        return DiagnosticsHelper.bytesToHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
    }

    /**
     * Waiting for busy to clear before the click lets the activity finish its start-up work, so
     * the click runs the update check. waitFor then polls until the failure text appears, and the
     * test expects manager state 6 with it.
     */
    @Test public void checkFromMainScreenEndsInUpdateError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> !activity.busy);
        TestSupport.find(activity.getWindow().getDecorView(), "Система").performClick();
        TestSupport.waitFor(() -> TestSupport.find(activity.content, "Update check failed.") != null);
        assertEquals(6, activity.updates.state);
    }

    @Test public void manifestContract() throws Exception {
        // "AB" repeated 32 times gives 64 hex characters, the length of a SHA-256 digest in hex. A
        // two-character digest in the refusal list is refused.
        UpdateManifest accepted = new UpdateManifest(context, manifest("AB".repeat(32), 1000));
        assertEquals(2, accepted.versionCode);
        assertEquals(APK_URL, accepted.url.toString());
        // Each pair replaces one key of a valid manifest. sizeBytes 31,457,281 is one byte past 30
        // MiB, and versionName "2.0\n" differs from the accepted "2.0" only by its newline.
        Object[][] refused = {{"extra", 1}, {"schema", 2}, {"packageName", "com.other"}, {"versionCode", 0},
            {"versionName", "2.0\n"}, {"sizeBytes", 31_457_281}, {"sha256", "AB"}, {"certificateSha256", "00"},
            {"url", "https://other.example/g2-ai-vision/downloads/a.apk"}, {"url", "http://updates.example/g2-ai-vision/downloads/a.apk"},
            {"url", "https://updates.example:8443/g2-ai-vision/downloads/a.apk"}, {"url", "https://updates.example/g2-ai-vision/a.apk"},
            {"url", "https://updates.example/g2-ai-vision/downloads/../a.apk"}, {"url", APK_URL + "?x=1"}};
        // Only SecurityException is caught, so any other exception still fails the test. An
        // accepted case fails with the key and value that slipped through.
        for (Object[] change : refused) {
            try {
                new UpdateManifest(context, manifest("AB".repeat(32), 1000).put((String) change[0], change[1]));
                fail(change[0] + "=" + change[1]);
            } catch (SecurityException expected) {
            }
        }
        JSONObject missing = manifest("AB".repeat(32), 1000);
        missing.remove("minSdk");
        assertThrows(SecurityException.class, () -> new UpdateManifest(context, missing));
        // A schema given as the string "1" fails as JSONException, not SecurityException: the
        // wrong JSON type is refused while reading, before the contract is checked.
        assertThrows(JSONException.class, () -> new UpdateManifest(context, manifest("AB".repeat(32), 1000).put("schema", "1")));
    }

    @Test public void getStringAndGetLongAreStrict() throws Exception {
        // getString accepts only JSON strings. getLong accepts whole numbers, including
        // 5,000,000,000, which is past the int range. Both refuse other types and missing keys,
        // whereas org.json's own getLong would turn the string "7" into 7.
        JSONObject object = UpdateManager.parseJson("{\"s\":\"x\",\"n\":5,\"big\":5000000000,\"d\":1.5,\"t\":\"7\",\"b\":true}".getBytes());
        assertEquals("x", UpdateManager.getString(object, "s"));
        assertEquals(5, UpdateManager.getLong(object, "n"));
        assertEquals(5_000_000_000L, UpdateManager.getLong(object, "big"));
        for (String key : new String[] {"n", "b", "none"}) assertThrows(key, JSONException.class, () -> UpdateManager.getString(object, key));
        for (String key : new String[] {"d", "t", "b", "none"}) assertThrows(key, JSONException.class, () -> UpdateManager.getLong(object, key));
    }

    /**
     * verifyApk reports a mismatch by throwing SecurityException, not by returning a flag. With
     * the three-byte file, size 3 and its own digest pass, while size 4 or an all-zero digest
     * throws.
     */
    @Test public void verifyApkRefusesWrongSizeOrDigest() throws Exception {
        UpdateManager manager = new UpdateManager(context);
        File file = apk("update.part");
        manager.verifyApk(new UpdateManifest(context, manifest(sha256(file), 3)), file);
        assertThrows(SecurityException.class, () -> manager.verifyApk(new UpdateManifest(context, manifest(sha256(file), 4)), file));
        assertThrows(SecurityException.class, () -> manager.verifyApk(new UpdateManifest(context, manifest("00".repeat(32), 3)), file));
    }

    @Test public void providerRefusesUnexpectedFileWrongUriAndWriteMode() throws Exception {
        File other = apk("other.apk");
        assertThrows(SecurityException.class, () -> UpdateInstallerProvider.grantUpdate(context, other, sha256(other), 3));
        assertNull(UpdateInstallerProvider.grantedUri);
        // The grant as grantUpdate leaves it (its digest check rests on a hidden pattern and refuses).
        Uri granted = Uri.parse("content://info.syvolix.g2svision.updates/1/update.apk");
        // The static grant is set directly, and the provider reads it through these two fields.
        UpdateInstallerProvider.grantedUri = granted;
        UpdateInstallerProvider.updateFile = apk("verified-update.apk");
        UpdateInstallerProvider provider = Robolectric.setupContentProvider(UpdateInstallerProvider.class, "info.syvolix.g2svision.updates");
        // Differs from the granted URI only in the segment "2" instead of "1", so the provider
        // must compare the whole URI, not just the file name.
        Uri wrong = Uri.parse("content://info.syvolix.g2svision.updates/2/update.apk");
        assertEquals("application/vnd.android.package-archive", provider.getType(granted));
        assertNull(provider.getType(wrong));
        assertNull(provider.query(wrong, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(wrong, "r"));
        // Write modes fail even on the granted URI, so the provider only ever hands out the file
        // for reading.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(granted, "w"));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(granted, "rw"));
    }

    @Test public void installShowsErrorWithoutVerifiedUpdateAndHandsTheInstallerTheUri() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateManager manager = new UpdateManager(activity);
        UpdateStatusView view = new UpdateStatusView(activity, manager);
        activity.setContentView(view);
        manager.publishState(5, "2.0");
        // idle runs the main looper's pending tasks; the status text is checked only after that.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Update ready: 2.0", view.statusText.getText().toString());
        // No grant exists at this point, because setUp reset shared state, so the click must end
        // in state 6 with the failure text and a hidden install button.
        view.installButton.performClick();
        TestSupport.waitFor(() -> manager.state == 6 && view.statusText.getText().toString().equals("Update check failed."));
        assertEquals(View.GONE, view.installButton.getVisibility());
        Uri uri = Uri.parse("content://info.syvolix.g2svision.updates/1/update.apk");
        // run is called on the test thread, so the intent it starts can be read back at once.
        new TaskRunnable(new DisplayController(view), uri, 9).run();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(uri, intent.getData());
        assertEquals(uri, intent.getClipData().getItemAt(0).getUri());
        // Masking with the flag checks that the read grant is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals("Confirm the installation.", view.statusText.getText().toString());
    }
}
