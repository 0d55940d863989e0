package app.diagnostics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the update state (0 idle, 1 checking, 3 downloading, 4 up to date, 5 ready, 6 error) and
 * pushes every change to the observing views on the main thread.
 */
public final class UpdateManager {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList<UpdateStatusView> observers = new CopyOnWriteArrayList<>();
    public volatile int state;
    public volatile String stateDetail = "";
    public volatile UpdateManifest verifiedManifest;
    public volatile File verifiedApk;

    public UpdateManager(Context context) { this.context = context.getApplicationContext(); }

    /** Starts the check off the main thread unless one is already running. */
    public void check() {
        if (state == 1 || state == 3) return;
        publishState(1, "");
        new Thread(new UpdateTask(this, 0), "update-check").start();
    }

    public void publishState(int state, String detail) {
        this.state = state;
        this.stateDetail = detail;
        handler.post(new UpdateTask(this, 1));
    }

    /** The file must have exactly the manifest's size and SHA-256. */
    public void verifyApk(UpdateManifest manifest, File file) throws IOException, NoSuchAlgorithmException {
        if (!file.isFile() || file.length() != manifest.sizeBytes) throw new SecurityException("Update size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int count; (count = input.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        if (!manifest.sha256.equalsIgnoreCase(DiagnosticsHelper.bytesToHex(digest.digest()))) throw new SecurityException("Update digest mismatch");
    }

    public static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Update HTTP " + connection.getResponseCode());
        return connection;
    }

    /** Reads a small document of at most 128 KiB. */
    public static byte[] fetch(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            copy(input, output, 131_072);
            return output.toByteArray();
        } finally { connection.disconnect(); }
    }

    /** Writes the APK to file; more bytes than the manifest's size abort the download. */
    public static void download(UpdateManifest manifest, File file) throws IOException {
        HttpURLConnection connection = open(manifest.url);
        try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
            copy(input, output, manifest.sizeBytes);
        } finally { connection.disconnect(); }
    }

    public static void copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[16_384];
        long total = 0;
        for (int count; (count = input.read(buffer)) != -1; ) {
            if ((total += count) > limit) throw new IOException("Response too large");
            output.write(buffer, 0, count);
        }
    }

    public static JSONObject parseJson(byte[] bytes) throws JSONException {
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /** Strict: a missing key or a value that is not a string throws. */
    public static String getString(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new JSONException("Not a string: " + key);
        return (String) value;
    }

    /** Strict: a missing key or a value that is not an integral number throws. */
    public static long getLong(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new JSONException("Not an integer: " + key);
        return ((Number) value).longValue();
    }
}
