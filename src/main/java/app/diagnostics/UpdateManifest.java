/*
 * Validates a decoded manifest payload and exposes its fields. Any mismatch throws
 * SecurityException, so an instance exists only if every check passed.
 */
package app.diagnostics;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** Strict manifest contract verified before any download begins. */
public final class UpdateManifest {
    public final long versionCode;
    public final String versionName;
    public final String sha256;
    public final long sizeBytes;
    public final int minSdk;
    public final URL url;

    public UpdateManifest(Context context, JSONObject manifest) throws MalformedURLException, URISyntaxException, JSONException {
        // Exactly nine keys are allowed: schema, packageName, versionCode, versionName, sha256,
        // sizeBytes, minSdk, certificateSha256 and url. Any extra or missing field is rejected.
        if (manifest.length() != 9 || UpdateManager.getLong(manifest, "schema") != 1 || !context.getPackageName().equals(UpdateManager.getString(manifest, "packageName")))
            throw new SecurityException("Manifest contract mismatch");
        versionCode = UpdateManager.getLong(manifest, "versionCode");
        versionName = UpdateManager.getString(manifest, "versionName");
        sha256 = UpdateManager.getString(manifest, "sha256");
        sizeBytes = UpdateManager.getLong(manifest, "sizeBytes");
        long min = UpdateManager.getLong(manifest, "minSdk");
        // The limits are these. The version code is in 1..Integer.MAX_VALUE. The name has at most
        // 64 characters and no control characters. The digest is 64 hex digits. The size is 1 to
        // 31457280 bytes (30 MiB). minSdk is in 1..Integer.MAX_VALUE, which makes the cast below
        // lossless.
        if (versionCode <= 0 || versionCode > Integer.MAX_VALUE || versionName.length() > 64 || versionName.chars().anyMatch(new ControlCharFilter())
                || !sha256.matches("[A-Fa-f0-9]{64}") || sizeBytes <= 0 || sizeBytes > 31457280L || min < 1 || min > Integer.MAX_VALUE)
            throw new SecurityException("Invalid manifest values");
        minSdk = (int) min;

        String signer = UpdateManager.getString(manifest, "certificateSha256");
        // Case-insensitive comparison with one fixed signer digest.
        if (!"A4B666B45CF1A747297B0E9F9D51772F040FD0B7180FABCE60CACF9115875C8E".equalsIgnoreCase(signer))
            throw new SecurityException("APK certificate mismatch");
        String urlText = UpdateManager.getString(manifest, "url");
        URI uri = new URI(urlText);
        // Needs https to one host on the default port, with no user info, query or fragment. The
        // raw path must name a file under the downloads directory whose name is 1 to 151
        // characters, starts alphanumeric and ends in ".apk". The raw path is checked, so an
        // encoded slash fails the pattern.
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost()) || uri.getPort() != -1 || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || !uri.getRawPath().matches("/g2-ai-vision/downloads/[A-Za-z0-9][A-Za-z0-9._-]{0,150}\\.apk"))
            throw new SecurityException("Untrusted APK URL");
        url = uri.toURL();
    }
}
