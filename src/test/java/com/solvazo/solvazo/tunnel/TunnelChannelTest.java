package com.solvazo.solvazo.tunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solvazo.solvazo.DartSide;
import com.solvazo.solvazo.MainActivity;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import standin.AccountServer;
import standin.AndroidKeyStoreProvider;
import unnamed.EnvelopeException;

@RunWith(RobolectricTestRunner.class)
public class TunnelChannelTest {
    static final String ID = "0123abcd-0000-4000-8000-00000000000a";
    static final String TOKEN = "token-0123456789abcdef";
    static AccountServer server;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) server = AccountServer.start();
        SolvaZoService.current = null;
        SolvaZoService.activeMeterId = null;
        SolvaZoService.english = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (SolvaZoService.current != null) SolvaZoService.current.disconnectWithError("");
    }

    /** A connect profile as the UI sends it; valid for a day. */
    static Map<String, Object> profile(String id, String token, AccountServer server) {
        Map<String, Object> p = new HashMap<>();
        String later = OffsetDateTime.now().plusDays(1).toString();
        p.put("meter_id", id);
        p.put("user_id", 7);
        p.put("auth_token", token);
        p.put("auth_expires_at", later);
        p.put("valid_until", later);
        p.put("quota", Map.of("active", true, "remaining_bytes", 1_000_000L));
        p.put("api_url", server.url());
        p.put("certificate", server.certificatePem());
        p.put("type", "vless");
        p.put("server", "vless.example");
        p.put("server_port", 443);
        p.put("uuid", "3b2f1c4e-0000-4000-8000-000000000001");
        return p;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** connect through the channel, then start the service as Android would. */
    SolvaZoService connect(Map<String, Object> profile) {
        assertNull(DartSide.call(activity, "tunnel", "connect", profile));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        SolvaZoService service = Robolectric.buildService(SolvaZoService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    Map<?, ?> status() {
        return (Map<?, ?>) DartSide.call(activity, "tunnel", "status", Map.of("user_id", 7));
    }

    @Test
    public void connectReachesConnectedWithExitAddress() throws Exception {
        SolvaZoService service = connect(profile(ID, TOKEN, server));
        waitFor(() -> service.state.equals("connected"));
        assertEquals("127.0.0.1", service.exitIp);
        waitFor(() -> Boolean.TRUE.equals(server.presence(ID)));
    }

    @Test
    public void statusShowsUsageAndSpentQuotaDisconnects() throws Exception {
        server.grant(TOKEN, 1_000_000);
        SolvaZoService service = connect(profile("0123abcd-0000-4000-8000-00000000000b", TOKEN, server));
        waitFor(() -> service.state.equals("connected"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> server.remaining(TOKEN) < 1_000_000 && service.quotaJson.optLong("remaining_bytes") < 1_000_000);
        Map<?, ?> status = status();
        assertEquals("connected", status.get("state"));
        assertTrue(((Number) status.get("upload_bytes")).longValue() > 0 && ((Number) status.get("download_bytes")).longValue() > 0);
        assertEquals(server.remaining(TOKEN), ((Number) ((Map<?, ?>) status.get("quota")).get("remaining_bytes")).longValue());
        assertTrue(((Number) status.get("today_seconds")).longValue() > 0);
        server.grant(TOKEN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> SolvaZoService.current == null);
        assertEquals("当前套餐或流量已不可用", status().get("message"));
    }

    @Test
    public void disconnectStopsAndAnswers() throws Exception {
        SolvaZoService service = connect(profile(ID, TOKEN, server));
        waitFor(() -> service.state.equals("connected"));
        assertNull(DartSide.call(activity, "tunnel", "disconnect", null));
        assertNull(SolvaZoService.current);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(Boolean.FALSE, server.presence(ID));
        assertNull(new SecretJournal(activity).read(ID));
    }

    @Test
    public void authenticateReportsKeptMetersWithTheFreshToken() throws Exception {
        SecretJournal journal = new SecretJournal(activity);
        journal.save(new JSONObject(profile(ID, "expired-token-000000", server)).put("upload", 400).put("download", 600));
        server.grant("fresh-token-0000000000", 5_000);
        String later = OffsetDateTime.now().plusDays(30).toString();
        assertNull(DartSide.call(activity, "tunnel", "authenticate",
                Map.of("user_id", 7, "auth_token", "fresh-token-0000000000", "auth_expires_at", later)));
        assertEquals(4_000, server.remaining("fresh-token-0000000000"));
        assertNull(journal.read(ID));
    }

    @Test
    public void preferencesChangeTheNotification() throws Exception {
        SolvaZoService service = connect(profile(ID, TOKEN, server));
        waitFor(() -> service.state.equals("connected"));
        DartSide.call(activity, "tunnel", "preferences", Map.of("english", true, "reconnect", false));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Connected · 127.0.0.1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(service.profile.getBoolean("reconnect"));
    }

    @Test
    public void errorPathsAnswerAsTheCodeSays() throws Exception {
        Map<String, Object> bad = profile(ID, TOKEN, server);
        bad.put("meter_id", "NOT-A-METER");
        assertEquals("tunnel_error", expectError("connect", bad));

        connect(profile(ID, TOKEN, server));
        assertEquals("busy", expectError("connect", profile(ID, TOKEN, server)));
        assertNull(DartSide.call(activity, "tunnel", "disconnect", null));

        // A profile past valid_until starts the service, which ends at once.
        Map<String, Object> expired = profile(ID, TOKEN, server);
        expired.put("valid_until", OffsetDateTime.now().minusMinutes(1).toString());
        connect(expired);
        assertEquals("登录或流量周期已到期，请重新连接", status().get("message"));

        // A 401 from the account service ends the session.
        server.mark("revoked-token-000000", 401, "unauthorized");
        SolvaZoService service = connect(profile(ID, "revoked-token-000000", server));
        waitFor(() -> SolvaZoService.current == null);
        assertEquals("账号已失效或被停用，连接已断开，请重新登录", service.message);

        // Refused consent: answered with permission_denied, the journaled profile removed.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                if (activity.pendingResult == null) { main.post(this); return; }
                shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                        Activity.RESULT_CANCELED, null);
            }
        });
        assertEquals("permission_denied", expectError("connect", profile(ID, TOKEN, server)));
        assertNull(new SecretJournal(activity).read(ID));
    }

    String expectError(String method, Object arguments) {
        try {
            DartSide.call(activity, "tunnel", method, arguments);
        } catch (EnvelopeException e) {
            return e.code;
        }
        throw new AssertionError("no error");
    }
}
