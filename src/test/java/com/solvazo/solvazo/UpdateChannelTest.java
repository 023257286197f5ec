/*
 * Checks the update channel against one update server shared by all tests, which publishes a
 * sample package. The tests cover info, verified downloads, progress and a refused second
 * download, install with its permission round trip, and cancelling on destroy. Calls go through
 * DartSide.call. progress polls status until bytes have arrived, and awaitEnd waits for the
 * trigger's downloading flag to clear before the final status is read. The server starts once for
 * the class and stops after all tests, while each test sets up a new activity.
 */
package com.solvazo.solvazo;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.UpdateServer;
import unnamed.ActivityTrigger;
import unnamed.EnvelopeException;

@RunWith(RobolectricTestRunner.class)
public class UpdateChannelTest {
    private static final String URL = "https://updates.example/deliverables/published/solvazo-1.0.1.apk";
    private static UpdateServer server;
    private static byte[] apk;
    private static String sha256;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        if (server == null) serve(); // after Robolectric has set up its TLS provider
        // Some tests slow the server through pauseMillis, so each test resets it to no pause.
        server.pauseMillis = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static void serve() throws Exception {
        apk = UpdateServer.samplePackage(); // versionName 1.0.1
        // %064x keeps leading zeros, so the hex always has 64 digits even when the digest starts
        // with a zero byte.
        sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        server = UpdateServer.start();
        server.tls.trustAsDevice();
        server.publish("solvazo-1.0.1", apk);
    }

    @AfterClass
    public static void stop() {
        server.stop();
        // Set back to null so start() would serve again.
        server = null;
    }

    private Object update(String method, Object arguments) {
        return DartSide.call(activity, "update", method, arguments);
    }

    private Object download(String url, String hash, long size, String version) {
        // size goes in as a boxed Long.
        return update("download", Map.of("download_url", url, "sha256", hash, "size", size, "version", version));
    }

    /** Waits for a status that shows part of the package received. */
    private Map<?, ?> progress() throws InterruptedException {
        // Up to 3000 polls 5 ms apart, about 15 seconds, before the test fails.
        for (int i = 0; i < 3000; i++, Thread.sleep(5)) {
            Map<?, ?> status = (Map<?, ?>) update("status", null);
            if (status.get("progress") instanceof Double && (Double) status.get("progress") > 0) return status;
        }
        throw new AssertionError("no progress: " + update("status", null));
    }

    private static void awaitEnd(ActivityTrigger trigger) throws InterruptedException {
        // Returns once the flag clears or after about 15 seconds, and fails in neither case.
        for (int i = 0; trigger.downloading && i < 3000; i++) Thread.sleep(5);
    }

    private Map<?, ?> finished() throws InterruptedException {
        awaitEnd(activity.getCore()); // the status is final before downloading clears
        return (Map<?, ?>) update("status", null);
    }

    @Test
    public void infoGivesManifestVersionAndFilesFolder() {
        assertEquals(Map.of("version", "1.0.0", "directory", activity.getFilesDir().getAbsolutePath()), update("info", null));
    }

    @Test
    public void downloadKeepsOnlyAVerifiedPackageOfTheToldVersion() throws Exception {
        ActivityTrigger trigger = activity.getCore();
        // Each row gives the hash, extra bytes added to the size, the version and the expected
        // message. The first hash drops its first digit and appends 0, so it keeps 64 digits but
        // no longer matches.
        String[][] failures = {
            {sha256.substring(1) + "0", "0", "1.0.1", "安装包校验失败，请重新下载"},
            {sha256, "1", "1.0.1", "安装包大小不匹配，请重新检查更新"},
            {sha256, "0", "1.0.2", "安装包版本不匹配，请重新检查更新"},
        };
        for (String[] failure : failures) {
            // The call itself answers null; a failed check shows only in the final status.
            assertNull(download(URL, failure[0], apk.length + Long.parseLong(failure[1]), failure[2]));
            assertEquals(Map.of("state", "error", "message", failure[3]), finished());
            // A failed download leaves neither the target file nor the partial file in the cache
            // folder.
            assertFalse(trigger.targetFile.exists() || new File(trigger.cacheDir, "update.part").exists());
        }
        try {
            // A host whose name merely extends the expected host is refused at once with an error
            // reply.
            download("https://updates.example.net/deliverables/published/solvazo-1.0.1.apk", sha256, apk.length, "1.0.1");
            fail("address off updates.example accepted");
        } catch (EnvelopeException e) {
            assertEquals("update_error", e.code);
            assertEquals("更新地址不正确", e.getMessage());
        }
        // When every value matches, the package is kept under targetFile byte for byte.
        download(URL, sha256, apk.length, "1.0.1");
        assertEquals(Map.of("state", "ready"), finished());
        assertArrayEquals(apk, Files.readAllBytes(trigger.targetFile.toPath()));
    }

    @Test
    public void statusShowsProgressAndASecondDownloadWaits() throws Exception {
        // Slows the server so the first download is still running when the second request arrives.
        server.pauseMillis = 50;
        download(URL, sha256, apk.length, "1.0.1");
        Map<?, ?> status = progress();
        assertEquals("downloading", status.get("state"));
        // Progress is bytes received over size, as ProgressCallback computes it, so part way
        // through it lies between 0 and 1.
        assertTrue((Double) status.get("progress") < 1);
        try {
            // A second download while one is running is refused with update_error.
            download(URL, sha256, apk.length, "1.0.1");
            fail("second download started");
        } catch (EnvelopeException e) {
            assertEquals("update_error", e.code);
        }
        assertEquals(Map.of("state", "ready"), finished());
    }

    @Test
    public void installAsksForPermissionThenHandsThePackageToTheInstaller() throws Exception {
        ActivityTrigger trigger = activity.getCore();
        // Puts the package where a finished download would leave it, so install runs without a
        // download.
        Files.write(trigger.targetFile.toPath(), apk);
        // Installs from unknown sources start out disallowed, so install has to ask through
        // request 812.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        ShadowActivity shadow = shadowOf(activity);
        for (boolean granted : new boolean[]{false, true}) {
            // install answers null at once and then waits for the result of the permission
            // request.
            assertNull(update("install", null));
            ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
            assertEquals(812, asked.requestCode);
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
            assertEquals("package:com.solvazo.solvazo", asked.intent.getDataString());
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(granted);
            // The result is delivered directly, and the looper is idled so its handling runs
            // before the checks.
            activity.onActivityResult(812, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            shadowOf(getMainLooper()).idle();
            assertFalse(trigger.awaitingInstallPermission);
            // A refusal leaves the state at permission; a grant moves it on to installing.
            assertEquals(granted ? "installing" : "permission", trigger.status.get("state"));
        }
        // "installing" is set once the session holding the package is committed.
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void destroyCancelsARunningDownload() throws Exception {
        // Slowed so that destroy comes while the download is running.
        server.pauseMillis = 50;
        ActivityTrigger trigger = activity.getCore();
        download(URL, sha256, apk.length, "1.0.1");
        progress();
        // Destroying the activity must cancel the download; cancelled makes the next progress
        // report throw. The connection must be dropped, the executor shut down and the target file
        // deleted, with the status left at error.
        controller.pause().stop().destroy();
        awaitEnd(trigger);
        assertEquals("error", trigger.status.get("state"));
        assertNull(trigger.connection);
        assertTrue(trigger.cancelled && trigger.executor.isShutdown());
        assertFalse(trigger.targetFile.exists());
    }
}
