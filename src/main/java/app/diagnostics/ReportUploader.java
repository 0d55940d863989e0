/*
 * Uploads a diagnostic report and returns a localized confirmation. The report is wrapped as
 * {"schema":1,"report":...}, sent as a size-checked JSON POST over HTTPS, and the reply must be
 * JSON with ok set to true and a receipt. A valid receipt is saved in the diagnostics_v1
 * preferences. Any failed check throws, and TaskRunnable mode 0 turns that into a "Not completed"
 * message.
 */
package app.diagnostics;

import android.content.Context;

import info.syvolix.g2svision.DiagnosticActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReportUploader implements ThrowingTask {
    public final DiagnosticActivity activity;
    public final JSONObject report;

    public ReportUploader(DiagnosticActivity activity, JSONObject report) { this.activity = activity; this.report = report; }

    @Override public String run() throws IOException, JSONException {
        byte[] body = new JSONObject().put("schema", 1).put("report", report).toString().getBytes(StandardCharsets.UTF_8);
        // The 262144-byte (256 KiB) cap applies to the encoded body and is checked before any
        // connection is opened.
        if (body.length > 262144) throw new IOException("Report too large");
        // The address is a setting so that a run can point it at a local report server.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("g2svision.reportUrl", "https://reports.example/api/diagnostics.php")).openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        // Fixed-length streaming sends the exact body size as Content-Length instead of buffering.
        connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) throw new IOException("Upload HTTP " + status);
            // Reading stops with an error as soon as more than 4096 bytes have arrived.
            ByteArrayOutputStream response = new ByteArrayOutputStream(); try (InputStream input = connection.getInputStream()) { byte[] buffer = new byte[1024]; int read; while ((read = input.read(buffer)) != -1) { response.write(buffer, 0, read); if (response.size() > 4096) throw new IOException("Response too large"); } }
            JSONObject json = new JSONObject(response.toString("UTF-8")); String receipt = json.getString("receipt");
            // The receipt must be exactly 32 lowercase hex characters; a missing receipt or ok
            // field already throws JSONException in getString or getBoolean.
            if (!json.getBoolean("ok") || !receipt.matches("[a-f0-9]{32}")) throw new IOException("Invalid receipt");
            activity.getSharedPreferences("diagnostics_v1", Context.MODE_PRIVATE).edit().putString("receipt", receipt).apply();
            return DiagnosticsHelper.pickLocalized(activity, "Принято. Номер отчёта: ", "Прийнято. Номер звіту: ", "Received. Report ID: ") + receipt;
        } finally { connection.disconnect(); }
    }
}
