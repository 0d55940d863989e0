/*
 * Drives DiagnosticActivity under Robolectric and checks its status text, the preferences from
 * DiagnosticsHelper.diagnosticsPrefs and the JSON report kept in activity.dump. The click helper
 * finds a button by its label, clicks it and waits until running is false, so each step after it
 * sees a finished task. Uploads go over real HTTPS to either ReportServerStub or the local server
 * built by answering, with the default socket factory and the g2svision.reportUrl property
 * pointing the uploader there; tearDown puts both back. Some tests call DiagnosticTask,
 * ReportUploader and DisplayController directly to reach cases the buttons cannot.
 */
package info.syvolix.g2svision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.diagnostics.DiagnosticTask;
import app.diagnostics.DiagnosticsHelper;
import app.diagnostics.DisplayController;
import app.diagnostics.ReportUploader;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ReportServerStub;

/** The diagnostics screen's jobs D1-D5 and the rules of its tasks. TLS is the JDK's on every machine. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DiagnosticActivityTest {
    /**
     * This is the status expected whenever the access check refuses a control operation, which is
     * how both the control test and the restoration end.
     */
    private static final String REFUSAL = "Не завершено: App integrity check failed.";
    /**
     * The factory is captured at construction so that tearDown can restore the JVM-wide default
     * after a test replaces it.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private DiagnosticActivity activity;

    @Before public void setUp() throws Exception {
        TestSupport.reset();
        activity = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
    }

    @After public void tearDown() {
        // The property and the default factory are process-wide and would otherwise carry over
        // into the next test.
        System.clearProperty("g2svision.reportUrl");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /** Clicks the screen's button with this text; waits while a task it started runs. */
    private String click(String label) throws Exception {
        TestSupport.find(activity.getWindow().getDecorView(), label).performClick();
        // Waiting for running to drop makes the returned status the finished task's, not a message
        // shown while it ran.
        TestSupport.waitFor(() -> !activity.running);
        return activity.statusView.getText().toString();
    }

    private SharedPreferences prefs() { return DiagnosticsHelper.diagnosticsPrefs(activity); }

    @Test public void collectDumpWritesTheLocalReport() throws Exception {
        // The system property is set through setprop so the dump has a known value to read back,
        // and the report must carry it as the string "2".
        new ProcessBuilder("/system/bin/setprop", "persist.vendor.sys.aisr", "2").start().waitFor();
        assertEquals("Дамп собран локально. Ничего не отправлено.", click("Снять дамп"));
        JSONObject report;
        try (InputStream input = new FileInputStream(activity.getFileStreamPath("diagnostic-report.json"))) {
            report = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(Build.MODEL, report.getJSONObject("device").getString("model"));
        assertEquals("2", report.getJSONObject("properties").getString("persist.vendor.sys.aisr"));
        // The access check refuses the control read, so the report says so and lists none.
        assertEquals("Control read unavailable; inventory remains read-only", report.getJSONArray("limitations").getString(0));
        assertEquals(0, report.getJSONArray("controls").length());
        // The API inventory is written even when controls cannot be read.
        assertTrue(report.getJSONArray("apiInventory").toString().contains("SystemControlManager.SetAisrMode"));
        // The file on disk and the in-memory dump must hold the same JSON.
        assertEquals(report.toString(), activity.dump.toString());
    }

    @Test public void viewDumpShowsTheCollectedReport() throws Exception {
        // Before any dump exists, the view button only asks for one to be taken first and opens no
        // dialog.
        assertEquals("Сначала снимите дамп", click("Показать дамп"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click("Снять дамп");
        click("Показать дамп");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // One of the dialog's text views must contain the whole dump as JSON.
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains(activity.dump.toString()));
    }

    @Test public void sendDumpShowsAndStoresTheReceipt() throws Exception {
        ReportServerStub stub = ReportServerStub.start();
        try {
            // The client trusts the stub's certificate only for this test, because tearDown
            // restores the default factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.clientSocketFactory());
            System.setProperty("g2svision.reportUrl", stub.url());
            assertEquals("Сначала снимите дамп", click("Отправить дамп"));
            click("Снять дамп");
            click("Отправить дамп");
            // Sending asks for confirmation, and only the positive button starts the upload, so
            // the wait has to follow that click.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> !activity.running);
            String receipt = prefs().getString("receipt", "");
            // A receipt counts only as 32 lowercase hex characters, and the status line must show
            // it after the accepted message.
            assertTrue(receipt.matches("[a-f0-9]{32}"));
            assertEquals("Принято. Номер отчёта: " + receipt, activity.statusView.getText().toString());
        } finally {
            stub.stop();
        }
        // Nothing answers now: the upload is refused and the stored receipt stays.
        String kept = prefs().getString("receipt", "");
        // Even with a receipt kept, sending still goes through the confirmation dialog.
        click("Отправить дамп");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !activity.running);
        assertTrue(activity.statusView.getText().toString().startsWith("Не завершено: "));
        assertEquals(kept, prefs().getString("receipt", ""));
    }

    @Test public void controlTestAndRestorationEndInTheRefusalAndStopSetsTheFlag() throws Exception {
        // Stop is pressed while the test task is still running, so the status shows the
        // pending-stop message and cancelled is already set before the wait.
        TestSupport.find(activity.getWindow().getDecorView(), "Запустить тест").performClick();
        TestSupport.find(activity.getWindow().getDecorView(), "Стоп").performClick();
        assertEquals("Остановка после текущей операции…", activity.statusView.getText().toString());
        assertTrue(activity.cancelled.get());
        TestSupport.waitFor(() -> !activity.running);
        // Even with a stop requested, the task ends with the access refusal.
        assertEquals(REFUSAL, activity.statusView.getText().toString());
        // A new run clears the stop request left from the last one.
        TestSupport.find(activity.getWindow().getDecorView(), "Запустить тест").performClick();
        assertFalse(activity.cancelled.get());
        TestSupport.waitFor(() -> !activity.running);
        // The journal is bound to this device's identity and must come through the refused
        // restoration unchanged.
        String journal = new JSONObject().put("binding", DiagnosticsHelper.deviceIdentity()).put("values", new JSONObject().put("color", 0)).toString();
        prefs().edit().putString("journal", journal).commit();
        assertEquals(REFUSAL, click("Восстановить"));
        assertEquals(journal, prefs().getString("journal", ""));
        // Once the task is over, the buttons are enabled again.
        assertTrue(activity.buttons.get(0).isEnabled());
    }

    @Test public void databaseOpensTheDevicePageAndBackCloses() throws Exception {
        // The database button starts an ACTION_VIEW intent rather than a task.
        click("База устройств");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://devsite.example/g2-ai-vision/database/?lang=", intent.getDataString());
        // Back finishes the activity.
        click("Назад");
        assertTrue(activity.isFinishing());
    }

    @Test public void dumpIncludesTheLastTestOnlyOnTheSameFirmwareAndKeepsItsSizeLimit() throws Exception {
        String last = new JSONObject().put("status", "completed_control_test").toString();
        // A last test bound to a different firmware must stay out of the report, which marks it
        // not_tested_on_this_firmware instead.
        prefs().edit().putString("last", last).putString("lastBinding", "other|firmware").commit();
        // run() is called on the test thread, so its result is in dump as soon as it returns.
        new DiagnosticTask(activity, 0).run();
        assertEquals("not_tested_on_this_firmware", activity.dump.getJSONObject("test").getString("status"));
        // Once the binding matches this identity the stored status comes through, and with a
        // journal present pendingRestoration is true.
        prefs().edit().putString("lastBinding", DiagnosticsHelper.deviceIdentity()).putString("journal", "{}").commit();
        new DiagnosticTask(activity, 0).run();
        JSONObject test = activity.dump.getJSONObject("test");
        assertEquals("completed_control_test", test.getString("status"));
        assertTrue(test.getBoolean("pendingRestoration"));
        // A report over 255 KiB is refused and the snapshot collected before stays.
        JSONObject kept = activity.dump;
        // The padding is 255 × 1024 = 261120 characters, which together with the JSON wrapping and
        // the rest of the report pushes it over the limit.
        char[] pad = new char[255 * 1024];
        Arrays.fill(pad, 'x');
        prefs().edit().putString("last", new JSONObject().put("pad", new String(pad)).toString()).commit();
        IOException error = assertThrows(IOException.class, () -> new DiagnosticTask(activity, 0).run());
        assertEquals("Report too large", error.getMessage());
        // assertSame requires the refused run to leave the earlier dump object in place rather
        // than a new or partial one.
        assertSame(kept, activity.dump);
    }

    @Test public void uploadRefusesAnInvalidReceiptAndStoresNone() throws Exception {
        // The first answer carries an uppercase receipt and the second a lowercase one with ok set
        // to false, and both must be refused.
        HttpsServer server = answering("{\"ok\":true,\"receipt\":\"" + "ABCDEF0123456789".repeat(2) + "\"}",
                "{\"ok\":false,\"receipt\":\"" + "abcdef0123456789".repeat(2) + "\"}");
        try {
            // The server was bound to port 0, so the port it actually got is read back for the
            // URL.
            System.setProperty("g2svision.reportUrl", "https://127.0.0.1:" + server.getAddress().getPort() + "/api/diagnostics.php");
            // Two runs use up the two queued answers in order.
            for (int answer = 0; answer < 2; answer++) {
                IOException error = assertThrows(IOException.class, () -> new ReportUploader(activity, new JSONObject()).run());
                assertEquals("Invalid receipt", error.getMessage());
            }
            // Neither refusal may store a receipt.
            assertFalse(prefs().contains("receipt"));
        } finally {
            server.stop(0);
        }
    }

    @Test public void videoErrorLeavesControlChecksOnlyAndCaptureRefuses() throws Exception {
        MediaPlayer player = new MediaPlayer();
        // The VideoView listeners the activity registered are called directly, as the player would
        // call them.
        shadowOf(activity.videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(activity.videoAvailable);
        // Once prepared, the video loops with the left volume at 0.
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        // An error then withdraws the video, and control checks go on without it.
        shadowOf(activity.videoView).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(activity.videoAvailable);
        assertEquals("Видео недоступно: проверяется только управление.", activity.statusView.getText().toString());
        // With no video surface, frame capture must throw rather than return.
        Exception error = assertThrows(Exception.class, () -> new DisplayController((Object) activity).captureFrame());
        assertEquals("Video surface unavailable", error.getMessage());
        // showStatus must still reach the status line, prefixed as a check.
        new DisplayController((Object) activity).showStatus("color");
        TestSupport.waitFor(() -> true);
        assertEquals("Проверка: color", activity.statusView.getText().toString());
    }

    /** An HTTPS server on 127.0.0.1 with its own certificate, trusted here, giving these answers in turn. */
    private static HttpsServer answering(String... answers) throws Exception {
        Path folder = Files.createTempDirectory("g2-answers");
        Path file = folder.resolve("server.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", "answers").redirectErrorStream(true).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(file)) { keys.load(input, "answers".toCharArray()); }
        // The key store is already loaded in memory, so the file and its folder are removed.
        Files.delete(file);
        Files.delete(folder);
        // The one key store is the server's key material here.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "answers".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        // It is also the client's trust material, so the client trusts the server's own
        // certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        // This replaces the JVM-wide default factory, which tearDown restores.
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
        // Each request takes the next answer, and a request beyond the list makes remove throw.
        ArrayDeque<String> queue = new ArrayDeque<>(Arrays.asList(answers));
        // Port 0 lets the system choose a free port.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            // The request body is read in full before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] body = queue.remove().getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, which differs from the
            // character count for non-ASCII text.
            exchange.sendResponseHeaders(200, body.length);
            try (var output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        return server;
    }
}
