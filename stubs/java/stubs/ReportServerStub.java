// Stand-in for the diagnostics report server, written for tests and the start under
// Robolectric. Serves HTTPS on 127.0.0.1 with a self-made certificate and answers uploads in
// the shape ReportUploader checks (ok and a 32-hex receipt).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class ReportServerStub {
    private static final String PATH = "/api/diagnostics.php";
    private static final String ALIAS = "report-server";
    // The same 256 KiB cap that ReportUploader applies before sending.
    private static final int MAX_BODY = 262144;
    private static final String PREFIX = "{\"schema\":1,\"report\":{";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final X509Certificate certificate;

    private ReportServerStub(HttpsServer server, ExecutorService executor, X509Certificate certificate) {
        this.server = server;
        this.executor = executor;
        this.certificate = certificate;
    }

    /** Makes a fresh key pair and certificate for 127.0.0.1 and starts on an ephemeral port. */
    public static ReportServerStub start() throws Exception {
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        char[] password = HexFormat.of().formatHex(secret).toCharArray();
        KeyStore keyStore = generateKeyStore(password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        ExecutorService executor = Executors.newFixedThreadPool(2);
        server.setExecutor(executor);
        ReportServerStub stub = new ReportServerStub(server, executor, (X509Certificate) keyStore.getCertificate(ALIAS));
        // Every path comes here, so wrong paths get the same 400 as wrong shapes.
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** Trusts only this server's certificate; for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLSocketFactory clientSocketFactory() throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, certificate);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the JDK's keytool into a temp folder, loads the PKCS12 store and removes the files. */
    private static KeyStore generateKeyStore(char[] password) throws Exception {
        Path folder = Files.createTempDirectory("g2-report-stub");
        Path file = folder.resolve("server.p12");
        try {
            String pass = new String(password);
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", pass, "-keypass", pass)
                    .redirectErrorStream(true).start();
            byte[] output = process.getInputStream().readAllBytes();
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream input = Files.newInputStream(file)) {
                keyStore.load(input, password);
            }
            return keyStore;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(folder);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = "POST".equals(exchange.getRequestMethod()) && PATH.equals(exchange.getRequestURI().getPath())
                    ? readBody(exchange.getRequestBody()) : null;
            if (body == null || !isReport(new String(body, StandardCharsets.UTF_8))) {
                respond(exchange, 400, "{\"ok\":false}");
                return;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
            String receipt = HexFormat.of().formatHex(digest).substring(0, 32);
            respond(exchange, 200, "{\"ok\":true,\"receipt\":\"" + receipt + "\"}");
        } catch (Exception exception) {
            respond(exchange, 400, "{\"ok\":false}");
        } finally {
            exchange.close();
        }
    }

    /** Null when the body is larger than the cap. */
    private static byte[] readBody(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
            if (bytes.size() > MAX_BODY) return null;
        }
        return bytes.toByteArray();
    }

    /**
     * True for {"schema":1,"report":{...}} as org.json writes it: the report object must close
     * with balanced brackets outside strings, and only the outer "}" may follow it.
     */
    private static boolean isReport(String text) {
        String body = text.trim();
        if (!body.startsWith(PREFIX)) return false;
        Deque<Character> closers = new ArrayDeque<>();
        closers.push('}');
        boolean inString = false;
        int index = PREFIX.length();
        for (; index < body.length() && !closers.isEmpty(); index++) {
            char c = body.charAt(index);
            if (inString) {
                if (c == '\\') index++;
                else if (c == '"') inString = false;
                else if (c < 0x20) return false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                closers.push('}');
            } else if (c == '[') {
                closers.push(']');
            } else if (c == '}' || c == ']') {
                if (closers.pop() != c) return false;
            }
        }
        return closers.isEmpty() && body.substring(index).equals("}");
    }

    private static void respond(HttpExchange exchange, int status, String json) {
        try {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        } catch (IOException ignored) {
            // The client went away; nothing left to answer.
        }
    }
}
