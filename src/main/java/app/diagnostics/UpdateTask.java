/*
 * Kind 0 runs an update check. It clears the previous verified update, fetches a signed envelope
 * and validates the manifest. If the version is newer, it downloads to a part file, verifies the
 * download and renames it to the verified file. It publishes states through the UpdateManager
 * along the way. Any other kind pushes the manager's current state and detail to each observer
 * that is still open. The manager's verified fields are set only on full success.
 */
package app.diagnostics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import info.syvolix.g2svision.UpdateInstallerProvider;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

/** Background update check and observer state push. */
public final class UpdateTask implements Runnable {

    public final UpdateManager manager;
    public final int kind;

    public UpdateTask(UpdateManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                Context context = manager.context;
                File partFile = new File(context.getCacheDir(), "update.part");
                try {
                    // Earlier results are discarded first, so a failed check never leaves a
                    // previous file referenced as verified.
                    UpdateInstallerProvider.revokeGrant();
                    manager.verifiedManifest = null;
                    manager.verifiedApk = null;
                    File verifiedFile = new File(context.getCacheDir(), "verified-update.apk");
                    if (verifiedFile.exists() && !verifiedFile.delete()) {
                        throw new IOException("Cannot remove old update");
                    }
                    JSONObject envelope = UpdateManager.parseJson(
                            UpdateManager.fetch(new URL("https://updates.example/g2-ai-vision/api/update.json")));
                    // The envelope must contain only "payload" and "signature".
                    if (envelope.length() != 2) {
                        throw new SecurityException("Unexpected envelope fields");
                    }
                    byte[] payload = DiagnosticsHelper.verifySignedManifest(UpdateManager.getString(envelope, "payload"),
                            UpdateManager.getString(envelope, "signature"));
                    // The manifest is parsed from the bytes that verifySignedManifest returns, not
                    // from the raw envelope text.
                    UpdateManifest manifest = new UpdateManifest(context, UpdateManager.parseJson(payload));
                    String versionName = manifest.versionName;
                    long versionCode = manifest.versionCode;
                    // An equal or older version publishes state 4 and returns. The finally block
                    // still removes the part file.
                    if (versionCode <= context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                            .getLongVersionCode()) {
                        manager.publishState(4, "");
                        return;
                    }
                    if (versionCode <= context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
                            .getLongVersionCode() || versionCode <= 0L) {
                        throw new SecurityException("Update is not newer");
                    }
                    // Compared against the running device's SDK level.
                    if (manifest.minSdk > Build.VERSION.SDK_INT) {
                        throw new SecurityException("Update requires newer Android");
                    }
                    manager.publishState(3, versionName);
                    UpdateManager.download(manifest, partFile);
                    manager.verifyApk(manifest, partFile);
                    // The verified name is given only after verifyApk returns without throwing.
                    if (!partFile.renameTo(verifiedFile)) {
                        throw new IOException("Cannot finalize update");
                    }
                    manager.verifiedManifest = manifest;
                    manager.verifiedApk = verifiedFile;
                    manager.publishState(5, versionName);
                } catch (Exception e) {
                    Log.w("G2VisionUpdate", "Update refused or unavailable: ".concat(e.getClass().getSimpleName()));
                    manager.publishState(6, "");
                } finally {
                    // The partial download never outlives the check.
                    if (partFile.exists()) {
                        // Runs after success, failure or the early return. On success the rename
                        // has already moved the file away.
                        partFile.delete();
                    }
                }
            }
            default -> {
                for (UpdateStatusView observer : manager.observers) {
                    int state = manager.state;
                    String detail = manager.stateDetail;
                    // Closed observers keep their last values and are not refreshed.
                    if (observer.closed) {
                        continue;
                    }
                    observer.state = state;
                    observer.message = detail;
                    observer.refreshStatus();
                }
            }
        }
    }
}
