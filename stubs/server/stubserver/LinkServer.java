// Stub link server, not the real one: answers GET /GetKirtanLinks with stubs/links.json to a
// request that carries an SWTKN header (401 without), and streams stubs/live.wav again and again
// from /live/<n> like a live stream, until the client leaves. HTTPS on localhost, with the
// self-signed certificate that the build makes in target/stub.p12.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LinkServer {
    public static final int PORT = 8443;
    private static final int CHUNK = 1000;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    public final byte[] audio;
    /** The SWTKN header of the last list request. */
    public volatile String lastToken;

    public LinkServer() throws Exception {
        final byte[] links = Files.readAllBytes(Paths.get("stubs/links.json"));
        audio = Files.readAllBytes(Paths.get("stubs/live.wav"));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(executor);
        server.createContext("/GetKirtanLinks", exchange -> {
            String token = exchange.getRequestHeaders().getFirst("SWTKN");
            if (token == null || token.isEmpty()) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            lastToken = token;
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, links.length);
            exchange.getResponseBody().write(links);
            exchange.close();
        });
        server.createContext("/live/", this::stream);
        server.start();
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0, n; ; at = (at + n) % audio.length) {
                n = Math.min(CHUNK, audio.length - at);
                out.write(audio, at, n);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException clientLeft) {
            exchange.close();
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        new LinkServer();
        System.out.println("Stub link server on https://localhost:" + PORT);
    }
}
