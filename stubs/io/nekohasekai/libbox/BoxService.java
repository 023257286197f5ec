package io.nekohasekai.libbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a running sing-box core (libbox BoxService). It reads the config it is given: the
 * tun inbound's device is opened through the PlatformInterface; the mixed inbound (the "verify"
 * proxy) is served on its loopback port, and since no outbound is dialled, a proxied request is
 * answered by the core itself with the exit address as the client would see it, that is the
 * loopback address it serves on; the clash API serves GET /connections (byte totals of what passed
 * through the proxy) to a bearer of the configured secret. Nothing else of the core exists here.
 */
public final class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final AtomicLong upload = new AtomicLong();
    private final AtomicLong download = new AtomicLong();

    BoxService(String configContent, PlatformInterface platform) throws Exception {
        this.config = new JSONObject(configContent);
        this.platform = platform;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (inbound.getString("type").equals("tun")) {
                JSONArray list = inbound.getJSONArray("address");
                String[] addresses = new String[list.length()];
                for (int j = 0; j < addresses.length; j++) {
                    addresses[j] = list.getString(j);
                }
                // The stand-in reads no packets from the device; it only has the app open it.
                platform.openTun(addresses, inbound.getInt("mtu"));
            } else if (inbound.getString("type").equals("mixed")) {
                serve(inbound.getString("listen"), inbound.getInt("listen_port"), false, null);
            }
        }
        JSONObject clash = config.getJSONObject("experimental").getJSONObject("clash_api");
        String controller = clash.getString("external_controller");
        int colon = controller.lastIndexOf(':');
        serve(controller.substring(0, colon), Integer.parseInt(controller.substring(colon + 1)), true,
                clash.getString("secret"));
    }

    public void close() {
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        closeConnections();
    }

    void closeConnections() {
        for (Socket socket : connections) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        connections.clear();
    }

    private void serve(String host, int port, boolean clashApi, String secret) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IOException("the stand-in core listens on loopback only: " + host);
        }
        ServerSocket server = new ServerSocket(port, 16, address);
        servers.add(server);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    connections.add(socket);
                    socket.setSoTimeout(5_000);
                    String head = readHead(socket.getInputStream());
                    byte[] answer = clashApi ? clash(head, secret) : proxy(head, socket);
                    socket.getOutputStream().write(answer);
                    if (!clashApi) {
                        upload.addAndGet(head.length());
                        download.addAndGet(answer.length);
                    }
                    connections.remove(socket);
                } catch (IOException e) {
                    // a dropped client or the closed server socket
                }
            }
        }, "libbox-standin-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private byte[] proxy(String head, Socket socket) {
        // A proxy request names an absolute http:// target; the core answers it in place of the exit.
        if (!head.matches("(?s)GET http://[^ ]+ HTTP/1\\.[01]\r\n.*")) {
            return response("400 Bad Request", "");
        }
        return response("200 OK", socket.getLocalAddress().getHostAddress());
    }

    private byte[] clash(String head, String secret) {
        if (!head.toLowerCase(java.util.Locale.ROOT).contains("\r\nauthorization: bearer " + secret + "\r\n")) {
            return response("401 Unauthorized", "{\"message\":\"Unauthorized\"}");
        }
        if (!head.startsWith("GET /connections ")) {
            return response("404 Not Found", "");
        }
        return response("200 OK", new JSONObject(java.util.Map.of(
                "uploadTotal", upload.get(), "downloadTotal", download.get())).toString());
    }

    private static byte[] response(String status, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return ("HTTP/1.1 " + status + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n" + body)
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String readHead(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = input.read()) >= 0 && head.size() < 16_384) {
            head.write(b);
            if (head.size() >= 4 && head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }
}
