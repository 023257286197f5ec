package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's update server: HTTPS on 127.0.0.1:443 (updates.example points there through
 * an /etc/hosts line) serving the packages handed to publish() at
 * https://updates.example/deliverables/published/NAME.apk, any other path 404. Its certificate
 * (tls) is self-signed for updates.example; callers trust it with tls.trustAsDevice().
 */
public final class UpdateServer {
    private static final String PREFIX = "/deliverables/published/";
    // zlib-deflated binary AndroidManifest.xml (made by aapt2) of com.solvazo.solvazo, versionName 1.0.1.
    private static final String MANIFEST = "eNp1kEFKA0EQRV/PJDqgC0EXInMAcZGYnXgG8Q5DokZ0kiEdXLjyYC49gDfS180Ek4BdfH5V9e9f3V1S8RUgUFPLh/ytm638QlyKWzETn+JbHPHGAysizyxZcE9DaweGTBhxLSYk38bdmcqlyuRwytS8dT/Kr/o0vJvt13DFnLXROX1sRE/OndGqiOp3nUe979h+x4u8UhtzvXuDKjssrB6zYp3v2dmbeq7hKb8DPkLFsVwXIRBOOCf9F/y4CnkgCvt3W/20huZnRtH/4aDnkGdTbrQHctn3Epd7MzZe4Z/Zv3TTR9g=";

    public final SelfSignedTls tls;
    /** Pause after each 8 KiB of a body, so a slow link can be watched (progress) or cut. */
    public volatile int pauseMillis;
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private UpdateServer() throws Exception {
        tls = SelfSignedTls.create("updates.example");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.startsWith(PREFIX) && path.endsWith(".apk")
                    ? packages.get(path.substring(PREFIX.length(), path.length() - 4)) : null;
            try (OutputStream output = exchange.getResponseBody()) {
                if (body == null || !exchange.getRequestMethod().equals("GET")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, body.length);
                for (int offset = 0; offset < body.length; offset += 8192) {
                    output.write(body, offset, Math.min(8192, body.length - offset));
                    output.flush();
                    if (pauseMillis > 0) {
                        Thread.sleep(pauseMillis);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The client went away: nothing more to send.
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    public static UpdateServer start() throws Exception {
        return new UpdateServer();
    }

    /**
     * A package for runs to publish: an APK holding only that manifest, plus 96 KiB of random
     * bytes (assets/pad) so that a download takes several reads.
     */
    public static byte[] samplePackage() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(MANIFEST))).readAllBytes());
            zip.putNextEntry(new ZipEntry("assets/pad"));
            byte[] pad = new byte[96 * 1024];
            new Random().nextBytes(pad);
            zip.write(pad);
        }
        return bytes.toByteArray();
    }

    /** Serves bytes at https://updates.example/deliverables/published/NAME.apk from now on. */
    public void publish(String name, byte[] bytes) {
        packages.put(name, bytes);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }
}
