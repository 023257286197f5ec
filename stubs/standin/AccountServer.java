package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stand-in for the account service the tunnel reports to: HTTPS on 127.0.0.1 (random port) with a
 * self-signed certificate, POST /api/account/presence and /api/account/usage with a bearer token.
 * A token's plan starts absent (quota inactive) until grant(); usage reports carry each meter's
 * running totals, and the growth since the meter's last report is taken from the plan's remaining
 * bytes. Tokens marked with mark() get that status and error code instead.
 */
public final class AccountServer {
    private final SelfSignedTls tls;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Long> remaining = new HashMap<>();
    private final Map<String, Object[]> marks = new HashMap<>();
    private final Map<String, Long> meters = new HashMap<>();
    private final Map<String, Boolean> presence = new HashMap<>();

    private AccountServer() throws Exception {
        tls = SelfSignedTls.create("localhost");
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext));
        server.createContext("/api/account/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static AccountServer start() throws Exception {
        return new AccountServer();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public String certificatePem() {
        return tls.certificatePem;
    }

    /** Gives the token's account a plan with this many bytes left. */
    public synchronized void grant(String token, long bytes) {
        remaining.put(token, bytes);
    }

    /** Answers the token's requests with this status (401 or 403) and error code from now on. */
    public synchronized void mark(String token, int status, String error) {
        marks.put(token, new Object[]{status, error});
    }

    /** Bytes left on the token's plan, or -1 without a plan. */
    public synchronized long remaining(String token) {
        return remaining.getOrDefault(token, -1L);
    }

    /** The meter's last reported presence, or null if none was reported. */
    public synchronized Boolean presence(String meterId) {
        return presence.get(meterId);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                Object[] mark = marks.get(token);
                if (!exchange.getRequestMethod().equals("POST")) {
                    status = 405;
                } else if (token.isEmpty()) {
                    status = 401;
                    answer.put("error", "unauthorized");
                } else if (mark != null) {
                    status = (Integer) mark[0];
                    answer.put("error", mark[1]);
                } else if (path.equals("/api/account/presence")) {
                    presence.put(request.getString("meter_id"), request.getBoolean("connected"));
                    answer.put("ok", true);
                } else if (path.equals("/api/account/usage")) {
                    String meter = request.getString("meter_id");
                    long total = request.getLong("upload_bytes") + request.getLong("download_bytes");
                    long last = meters.getOrDefault(meter, 0L);
                    meters.put(meter, Math.max(last, total));
                    Long left = remaining.get(token);
                    if (left != null) {
                        left = Math.max(0, left - Math.max(0, total - last));
                        remaining.put(token, left);
                    }
                    answer.put("quota", new JSONObject().put("active", left != null)
                            .put("remaining_bytes", left == null ? 0 : left));
                } else {
                    status = 404;
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
