// Stand-in for the app's server, which can't be had here. Serves over HTTPS on this machine, with a
// certificate that keytool makes at start: GET /api/v1/public/movie-highlights (401 unless X-App-Key
// is APP_KEY) answers {"items": FOLDER/items.json}, poster paths "/..." made absolute; GET /NAME
// answers FOLDER/NAME; else 404. Run: java HighlightsServer.java FOLDER APP_KEY [PORT]
package net.jalvoto.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HighlightsServer {

    public static final String PASSWORD = "stand-in";

    public final HttpsServer server;

    public final String origin;

    /** The PKCS12 store with the server's certificate, which a client trusts. */
    public final Path trustStore;

    private final Path folder;

    private final String appKey;

    public HighlightsServer(final Path folder, final String appKey, final int port)
            throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        this.appKey = appKey;
        trustStore = Files.createTempDirectory("highlights").resolve("server.p12");
        final Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", trustStore.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(trustStore.toFile())) {
            keys.load(input, PASSWORD.toCharArray());
        }
        final KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        origin = "https://localhost:" + server.getAddress().getPort();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            final String path = exchange.getRequestURI().getPath();
            if ("/api/v1/public/movie-highlights".equals(path)) {
                if (!appKey.equals(exchange.getRequestHeaders().getFirst("X-App-Key"))) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                final String items = Files.readString(folder.resolve("items.json"))
                        .replaceAll("(\"poster\"\\s*:\\s*\")/",
                                "$1" + Matcher.quoteReplacement(origin) + "/");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                send(exchange, ("{\"items\": " + items + "}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            final Path file = folder.resolve(path.substring(1)).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            send(exchange, Files.readAllBytes(file));
        }
    }

    private static void send(final HttpExchange exchange, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(final String[] args) throws Exception {
        final HighlightsServer running = new HighlightsServer(
                Path.of(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("origin: " + running.origin);
        System.out.println("trust store: -Djavax.net.ssl.trustStore=" + running.trustStore
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }
}
