/*
 * Drives the tunnel method channel end to end under Robolectric: each test calls methods through
 * DartSide.call on a set-up MainActivity, then builds SolvaZoService from the intent that connect
 * queued and checks its state, the account server's answers and the journal. One account server is
 * started for the first test and shared by the rest through a static field. setUp clears the
 * service's static current and activeMeterId so one test's connection does not carry into the
 * next. Every service a test builds is recorded in started, and tearDown disconnects any live one
 * and waits, idling the main looper, until each has stopped itself.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import unnamed.MethodCall;
import unnamed.StandardMessageCodec;

@RunWith(RobolectricTestRunner.class)
public class TunnelChannelTest {
    /**
     * Tests derive further meter ids by replacing every 'a' in ID, so for example ID.replace('a',
     * 'b') gives "0123bbcd-0000-4000-8000-00000000000b" and a test gets a meter of its own on the
     * shared server.
     */
    static final String ID = "0123abcd-0000-4000-8000-00000000000a", TOKEN = "token-0123456789abcdef";
    /**
     * Static and started only while null, so one server lives for the whole run and keeps whatever
     * earlier tests did to it.
     */
    static AccountServer server;
    MainActivity activity;
    /**
     * Kept so tearDown can wait for each service to stop itself before the next test begins.
     */
    final List<SolvaZoService> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        if (server == null) server = AccountServer.start();
        SolvaZoService.current = null;
        SolvaZoService.activeMeterId = null;
        ShadowVpnService.setPrepareResult(null); // consent already given
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Ends a connection the test left open, so that service can reach the point where it stops
        // itself.
        if (SolvaZoService.current != null) SolvaZoService.current.disconnectWithError("");
        // The services' workers post their last step to the main thread: let it run in this test.
        for (SolvaZoService service : started) waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** A connect profile as the UI sends it, valid for a day. */
    static Map<String, Object> profile(String id, String token) {
        // Both expiry fields get the same instant a day ahead; a test wanting a lapsed profile
        // overwrites one of them afterwards.
        String later = OffsetDateTime.now().plusDays(1).toString();
        // Map.of is immutable and takes at most ten pairs, exactly the ten here, so its result is
        // copied into a HashMap, which lets server_port be added and lets tests replace fields.
        Map<String, Object> p = new HashMap<>(Map.of("meter_id", id, "user_id", 7, "auth_token", token,
                "auth_expires_at", later, "valid_until", later, "quota", Map.of("active", true, "remaining_bytes", 1_000_000L),
                "api_url", server.url(), "certificate", server.certificatePem(), "type", "vless", "server", "vless.example"));
        p.put("server_port", 443);
        return p;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to ten seconds (10_000_000_000 ns); each pass idles the main
        // looper so work that service threads post there gets to run, and the assert fails the
        // test once the deadline passes with the condition still false.
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Object tunnel(String method, Object arguments) {
        return DartSide.call(activity, "tunnel", method, arguments);
    }

    /**
     * Returns the envelope's error code when the call fails and null when it succeeds.
     */
    String error(String method, Object arguments) {
        try {
            tunnel(method, arguments);
        } catch (EnvelopeException e) {
            return e.code;
        }
        return null;
    }

    /** connect, then the service starts as Android would start it. */
    SolvaZoService connect(Map<String, Object> profile) {
        // connect answers null once accepted, but Robolectric only records the started service
        // intent, so the service is taken from the shadow application and built here by hand.
        assertNull(tunnel("connect", profile));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        // create then startCommand with flags 0 and start id 1, the order the system would use.
        SolvaZoService service = Robolectric.buildService(SolvaZoService.class, intent).create().startCommand(0, 1).get();
        started.add(service);
        // Lets work the service posted while starting run before the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    SolvaZoService connected(String id) throws Exception {
        SolvaZoService service = connect(profile(id, TOKEN));
        waitFor(() -> service.state.equals("connected"));
        return service;
    }

    @Test
    public void connectReachesConnectedWithExitAddress() throws Exception {
        // After connecting, the test expects the loopback address as exit address and then polls
        // until the server reports the meter present.
        assertEquals("127.0.0.1", connected(ID).exitIp);
        waitFor(() -> Boolean.TRUE.equals(server.presence(ID)));
    }

    @Test
    public void statusShowsUsageAndSpentQuotaDisconnects() throws Exception {
        server.grant(TOKEN, 1_000_000);
        // A separate meter id so this test's usage is not mixed with other tests on the shared
        // server.
        SolvaZoService service = connected(ID.replace('a', 'b'));
        // Advances the paused main looper by 30 seconds of fake time so the service's delayed work
        // runs; the wait then needs the service's quota to fall below the granted 1_000_000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> service.quotaJson.optLong("remaining_bytes") < 1_000_000);
        // status must agree with the service's counters and with what the server holds for TOKEN.
        Map<?, ?> status = (Map<?, ?>) tunnel("status", Map.of("user_id", 7));
        assertEquals("connected", status.get("state"));
        assertTrue((Long) status.get("upload_bytes") > 0 && (Long) status.get("download_bytes") > 0);
        assertEquals(server.remaining(TOKEN), ((Map<?, ?>) status.get("quota")).get("remaining_bytes"));
        assertTrue((Long) status.get("today_seconds") > 0);
        // With the grant set to 0, the next 30 seconds of work must end the connection, clearing
        // current and leaving the message checked below.
        server.grant(TOKEN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> SolvaZoService.current == null);
        assertEquals("当前套餐或流量已不可用", service.message);
    }

    @Test
    public void disconnectStopsAndAnswers() throws Exception {
        SolvaZoService service = connected(ID);
        // disconnect answers null and has already cleared current when it returns; the service
        // stops itself later.
        assertNull(tunnel("disconnect", null));
        assertNull(SolvaZoService.current);
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(Boolean.FALSE, server.presence(ID));
        assertNull(service.journal.read(ID));
    }

    @Test
    public void authenticateReportsKeptMetersWithTheFreshToken() throws Exception {
        SecretJournal journal = new SecretJournal(activity);
        String id = ID.replace('a', 'c'), fresh = "fresh-token-0000000000";
        // A journaled meter for the same user 7 holding upload 400 and download 600 under an old
        // token.
        journal.save(new JSONObject(profile(id, "old-token")).put("upload", 400).put("download", 600));
        server.grant(fresh, 5_000);
        // authenticate must report that meter's 400 + 600 = 1_000 bytes under the fresh token, so
        // the 5_000 granted becomes 4_000, and the entry must leave the journal.
        assertNull(tunnel("authenticate", Map.of("user_id", 7, "auth_token", fresh, "auth_expires_at", "2099-01-01T00:00Z")));
        assertEquals(4_000, server.remaining(fresh));
        assertNull(journal.read(id));
    }

    @Test
    public void preferencesChangeTheNotification() throws Exception {
        SolvaZoService service = connected(ID);
        // The new preferences must reach both the foreground notification text and the service's
        // stored profile.
        tunnel("preferences", Map.of("english", true, "reconnect", false));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Connected · 127.0.0.1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(service.profile.getBoolean("reconnect"));
    }

    @Test
    public void errorPathsAnswerAsTheCodeSays() throws Exception {
        // A malformed meter id is refused with tunnel_error; error calls the channel directly, so
        // no service is built.
        assertEquals("tunnel_error", error("connect", profile("NOT-A-METER", TOKEN)));
        connect(profile(ID, TOKEN));
        // While the first connection holds, a second connect is answered busy.
        assertEquals("busy", error("connect", profile(ID, TOKEN)));
        tunnel("disconnect", null);

        Map<String, Object> expired = profile(ID, TOKEN);
        expired.put("valid_until", OffsetDateTime.now().minusMinutes(1).toString());
        connect(expired);
        // A profile whose valid_until passed a minute ago still connects, and status then carries
        // the message the service set for it.
        assertEquals("登录或流量周期已到期，请重新连接", ((Map<?, ?>) tunnel("status", Map.of())).get("message"));

        // The server answers this token with 401, so the service started below must disconnect on
        // its own and keep the message asserted.
        server.mark("revoked-token-000000", 401, "unauthorized");
        SolvaZoService service = connect(profile(ID, "revoked-token-000000"));
        waitFor(() -> SolvaZoService.current == null);
        assertEquals("账号已失效或被停用，连接已断开，请重新登录", service.message);

        // Consent pending on the screen that connect opens: refused, cancelled by disconnect, or
        // by the activity ending, connect is answered; the first two drop the journaled profile.
        Intent consent = new Intent("consent");
        // A non-null prepare result makes connect open the consent screen instead of going
        // straight on.
        ShadowVpnService.setPrepareResult(consent);
        // Posted before connect is called; the runnable fires only once the activity holds a
        // pending result, then answers it as cancelled.
        onConsentScreen(() -> shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null));
        assertEquals("permission_denied", error("connect", profile(ID, TOKEN)));
        assertNull(new SecretJournal(activity).read(ID));
        // Sends disconnect as raw bytes through the messenger, as the Dart side would; flip turns
        // the written buffer around so it can be read.
        onConsentScreen(() -> activity.engine.messenger.handleMessageFromDart("com.solvazo.solvazo/tunnel",
                StandardMessageCodec.instance.encodeMethodCall(new MethodCall("disconnect", null)).flip(), reply -> {}));
        assertEquals("cancelled", error("connect", profile(ID, TOKEN)));
        assertNull(new SecretJournal(activity).read(ID));
        // Ending the activity while consent is pending also answers connect with cancelled.
        onConsentScreen(activity::onDestroy);
        assertEquals("cancelled", error("connect", profile(ID, TOKEN)));
    }

    /**
     * Re-posts itself to the main looper until connect has left a pendingResult on the activity,
     * then runs the answer on the main thread; it keeps re-posting as long as the looper is idled.
     */
    void onConsentScreen(Runnable answer) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                if (activity.pendingResult == null) main.post(this);
                else answer.run();
            }
        });
    }
}
