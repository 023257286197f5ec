/*
 * Checks the service's rules one step at a time by invoking its callbacks and actions directly on
 * services built without a running core: quota and exit-address answers, network loss and service
 * events, start-time checks of journaled profiles, and the daily-duration and secret-journal
 * stores. holding() gives a service that already holds a profile for ID and is on connect attempt
 * 2, so an answer tagged with another attempt can be told apart. setUp points activeMeterId at
 * that same ID before each test.
 */
package com.solvazo.solvazo.tunnel;

import static com.solvazo.solvazo.tunnel.TunnelChannelTest.ID;
import static com.solvazo.solvazo.tunnel.TunnelChannelTest.waitFor;
import static org.junit.Assert.*;

import android.content.Context;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;
import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class TunnelRulesTest {
    /**
     * The message every failed start in these tests leaves on the service.
     */
    static final String START_FAILED = "连接启动失败，请重试或更换节点";
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        SolvaZoService.current = null;
        SolvaZoService.activeMeterId = ID;
    }

    /** A service holding a profile (connect attempt 2) with no core running. */
    static SolvaZoService holding() throws Exception {
        SolvaZoService service = Robolectric.buildService(SolvaZoService.class).create().get();
        service.profile = new JSONObject().put("meter_id", ID).put("user_id", 7);
        // Attempt 2, so answers tagged with attempt 1 are from an earlier connect.
        service.connectAttempts = 2;
        return service;
    }

    static JSONObject quota(boolean active, long remaining) throws Exception {
        return new JSONObject().put("active", active).put("remaining_bytes", remaining);
    }

    @Test
    public void quotaAndExitCheckAnswers() throws Exception {
        SolvaZoService s = holding();
        new VpnServiceCallback(1, 0, quota(false, 0)).invoke(s); // another attempt's answer
        // Attempt 2 matches, so the quota answer is taken, and the exit address that follows makes
        // the service connected.
        new VpnServiceCallback(2, 0, quota(true, 5)).invoke(s);
        new VpnServiceCallback(2, 1, "198.51.100.7").invoke(s);
        assertEquals("connected 198.51.100.7 5", s.state + " " + s.exitIp + " " + s.quotaJson.get("remaining_bytes"));
        s.reconnectCount = 4;
        // A missing exit address with reconnectCount 4 moves to reconnecting, clears the shown
        // address and raises the count to 5.
        new VpnServiceCallback(2, 1, null).invoke(s);
        assertEquals("reconnecting — 5", s.state + " " + s.exitIp + " " + s.reconnectCount);
        // A further failure at count 5 gives up and leaves the message asserted below.
        new VpnServiceCallback(2, 1, null).invoke(s);
        assertEquals("节点暂时无法连接，请重试或更换节点", s.message);

        s = holding();
        // With reconnect off, the first missing exit address disconnects instead of retrying.
        s.profile.put("reconnect", false);
        new VpnServiceCallback(2, 1, null).invoke(s);
        assertEquals("disconnected", s.state);

        // The third failure restarts the tunnel (a new start, failing here for want of a config).
        SolvaZoService restarted = holding();
        restarted.reconnectCount = 2;
        new VpnServiceCallback(2, 1, null).invoke(restarted);
        // The restart runs off the test thread, so the test polls until attempt 3 has failed to
        // start.
        waitFor(() -> restarted.connectAttempts == 3 && START_FAILED.equals(restarted.message));
    }

    @Test
    public void networkLossAndReturnAndServiceActions() throws Exception {
        SolvaZoService s = holding();
        Libbox.setup(app.getCacheDir().getPath());
        // Gives the actions a command server built over an empty configuration.
        s.commandServer = new CommandServer(Libbox.newService("{}", null));
        new ReconnectAction(s, false).invoke(s);
        assertEquals("reconnecting", s.state);
        s.reconnectCount = 4;
        // A true argument resets the retry count, here from 4 to 0.
        new ReconnectAction(s, true).invoke(s);
        assertEquals(0, s.reconnectCount);
        s.profile.put("reconnect", false);
        // With reconnect off, network loss ends in a disconnect carrying the message asserted.
        new ReconnectAction(s, false).invoke(s);
        assertEquals("网络连接已中断", s.message);

        // Indexed by action kind; entries 0, 3 and 5 are not read, since kind 5 restarts instead
        // of disconnecting.
        String[] messages = {null, "", "VPN 授权已撤销", null, "", null, ""};
        for (int kind : new int[]{1, 2, 4, 6}) {
            s = holding();
            new VpnServiceAction(kind).invoke(s);
            assertEquals("disconnected " + messages[kind], s.state + " " + s.message);
        }
        SolvaZoService restarted = holding();
        // Kind 5 starts a fresh connect, moving the attempt count from 2 to 3.
        new VpnServiceAction(5).invoke(restarted);
        waitFor(() -> restarted.connectAttempts == 3);
    }

    @Test
    public void startChecks() throws Exception {
        SolvaZoService s = Robolectric.buildService(SolvaZoService.class).create().get();
        String later = OffsetDateTime.now().plusDays(1).toString();
        // A profile that passes every start check, with a 16-character token and journaled counts
        // upload 5 and download 6.
        JSONObject request = new JSONObject().put("meter_id", ID).put("user_id", 7).put("auth_token", "t".repeat(16))
                .put("auth_expires_at", later).put("valid_until", later).put("quota", quota(true, 9))
                .put("upload", 5).put("download", 6);
        // Each case changes one field: a 15-character token, an inactive quota, zero remaining
        // bytes, or an auth expiry of now.
        Object[][] cases = {{"auth_token", "t".repeat(15), START_FAILED}, {"quota", quota(false, 9), START_FAILED},
                {"quota", quota(true, 0), START_FAILED},
                {"auth_expires_at", OffsetDateTime.now().toString(), "登录或流量周期已到期，请重新连接"}};
        for (Object[] c : cases) {
            // The request is copied through its string form so each case changes only its own
            // fresh copy.
            s.journal.save(new JSONObject(request.toString()).put((String) c[0], c[1]));
            SolvaZoService.activeMeterId = ID;
            new ConnectionStartAction(ID, s, 0).invoke(s);
            assertEquals(c[2], s.message);
        }
        s.journal.save(request);
        // With activeMeterId naming another meter, the start takes nothing from the journal and
        // profile stays null.
        SolvaZoService.activeMeterId = "stale";
        new ConnectionStartAction(ID, s, 0).invoke(s);
        assertNull(s.profile);
        SolvaZoService.activeMeterId = ID;
        // The meters start from the journaled counts (the start itself then fails here).
        new ConnectionStartAction(ID, s, 0).invoke(s);
        // The baselines take the journaled 5 and 6 and the user id is read from the profile.
        assertEquals("5 6 7", s.uploadBaseline + " " + s.downloadBaseline + " " + s.userId);
    }

    @Test
    public void dailyDurationAndJournal() throws Exception {
        DailyDuration d = new DailyDuration(app, 7);
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // A two-hour span starting 30 minutes before midnight is split: 1_800_000 ms go to
        // yesterday and 5_400_000 ms to today.
        d.add(midnight - 1_800_000, 7_200_000);
        d.add(midnight, 1_999);
        d.add(midnight, -5);
        // Today holds 5_400_000 + 1_999 = 5_401_999 ms, reported as 5_401 whole seconds; the -5
        // entry leaves that unchanged.
        assertEquals(5_401, d.todaySeconds());
        assertEquals(1_800_000, d.getPrefs().getLong(d.dayKey(LocalDate.now().minusDays(1)), 0));

        SecretJournal j = new SecretJournal(app);
        String other = ID.replace('a', 'b');
        j.save(new JSONObject().put("meter_id", ID).put("user_id", 7));
        j.save(new JSONObject().put("meter_id", other).put("user_id", 8));
        assertEquals(ID, j.pending(7).get(0).getString("meter_id"));
        // pending returns only the entries for user 7, so the user 8 entry is left out.
        assertEquals(1, j.pending(7).size());
        File file = new File(j.getDirectory(), other + ".bin");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Flipping one bit of the stored file must make read fail instead of returning data.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file.toPath(), bytes);
        assertThrows(Exception.class, () -> j.read(other));
        // An id that climbs out of the journal directory is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> j.read("../" + ID.substring(3)));
        j.remove(ID);
        assertNull(j.read(ID));
    }
}
