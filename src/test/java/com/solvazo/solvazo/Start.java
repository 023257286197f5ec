/*
 * Runs a scripted session. It starts the account and update servers and publishes a sample
 * package, then reads the calls file line by line. A line either sets up the scene (plan, mark,
 * consent, install permission, wait) or is sent as a channel call, and its reply is printed.
 * Placeholders written as ${name} are filled from values, escaped for use inside JSON strings.
 * android() acts for the system during and between calls: it idles the main looper, starts
 * requested services, drains started activities and answers permission requests from consent and
 * installAllowed.
 */
package com.solvazo.solvazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solvazo.solvazo.tunnel.SolvaZoService;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import standin.AccountServer;
import standin.AndroidKeyStoreProvider;
import standin.UpdateServer;
import unnamed.EnvelopeException;
import unnamed.MethodCall;
import unnamed.StandardMessageCodec;

/**
 * The start command: runs MainActivity under Robolectric and plays the user interface's part with
 * the calls read from the file named by -Dcalls (see README), and Android's part where Android acts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    MainActivity activity;
    /**
     * With held, VpnService.prepare returns no intent. Any other value makes it ask, and request
     * 810 is answered OK only for granted.
     */
    String consent = "held";
    boolean installAllowed;
    /**
     * Counts service commands, so each startCommand gets a rising startId beginning at 1.
     */
    int started;

    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        AccountServer account = AccountServer.start();
        UpdateServer updates = UpdateServer.start();
        updates.tls.trustAsDevice();
        byte[] apk = UpdateServer.samplePackage();
        updates.publish("demo", apk);
        // The placeholders the calls file may use: tomorrow is a day after now, and sha256 and
        // size describe the published package.
        Map<String, String> values = Map.of(
                "account_url", account.url(),
                "certificate", account.certificatePem(),
                "tomorrow", OffsetDateTime.now().plusDays(1).toString(),
                "sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)),
                "size", String.valueOf(apk.length));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            for (var value : values.entrySet()) {
                // Each value is JSON-quoted and the outer quotes are stripped, so it can sit
                // inside a JSON string; a PEM's line breaks become backslash-n escapes.
                line = line.replace("${" + value.getKey() + "}", JSONObject.quote(value.getValue()).replaceAll("^\"|\"$", ""));
            }
            // Splits into at most three words: the command, its first argument, and the rest of
            // the line kept whole, which for a call is the JSON arguments.
            String[] word = line.trim().split("\\s+", 3);
            // Blank lines and lines that start with # are skipped.
            if (word[0].isEmpty() || word[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            switch (word[0]) {
                case "@plan" -> account.grant(word[1], Long.parseLong(word[2]));
                // @mark splits its third word again into a number and a word.
                case "@mark" -> account.mark(word[1], Integer.parseInt(word[2].split(" ")[0]), word[2].split(" ")[1]);
                case "@consent" -> consent = word[1];
                case "@install-permission" -> installAllowed = word[1].equals("granted");
                case "@wait" -> {
                    // The app's clock moves on with the wall clock, so its timers run.
                    for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(word[1]); System.currentTimeMillis() < end; Thread.sleep(20)) {
                        // Each 20 ms of real sleep moves the looper on by 20 ms and gives
                        // android() a turn.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                        android();
                    }
                }
                // Any other first word names a channel, the second names the method, and the
                // optional JSON becomes the arguments through plain.
                default -> System.out.println("  " + send(word[0], word[1], word.length > 2 ? plain(new JSONObject(word[2])) : null));
            }
        }
        // Finishing the activity and flushing the scheduler lets its teardown run before the
        // servers stop.
        activity.finish();
        Robolectric.flushForegroundThreadScheduler();
        account.stop();
        updates.stop();
    }

    /** JSON as the UI's codec values: maps, lists, strings, numbers and booleans. */
    static Object plain(Object json) throws Exception {
        // Arrays and objects are rebuilt recursively as lists and HashMaps. Anything else, such as
        // strings, numbers and booleans as org.json parsed them, is returned unchanged.
        if (json instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        if (!(json instanceof JSONObject object)) return json;
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, plain(object.get(key)));
        }
        return map;
    }

    /** Sends one call as the Dart UI does and answers Android's screens until the reply comes. */
    Object send(String channel, String method, Object arguments) throws Exception {
        var codec = StandardMessageCodec.instance;
        var reply = new CompletableFuture<ByteBuffer>();
        // Set before each call, so a change made by @consent applies to the next prepare.
        ShadowVpnService.setPrepareResult(consent.equals("held") ? null : new Intent("android.net.vpn.PREPARE"));
        activity.engine.messenger.handleMessageFromDart("com.solvazo.solvazo/" + channel,
                codec.encodeMethodCall(new MethodCall(method, arguments)).flip(), reply::complete);
        // Polls every 10 ms for up to 20 seconds and acts for the system meanwhile, since a reply
        // may wait on services being started or screens being answered.
        for (long end = System.currentTimeMillis() + 20_000; !reply.isDone() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            android();
        }
        // One more pass after the reply runs whatever work the call left queued.
        android();
        ByteBuffer bytes = reply.getNow(null);
        try {
            // A call that timed out prints no reply. An error reply makes decodeEnvelope throw
            // EnvelopeException, which is printed with its code.
            return bytes == null ? "no reply" : "reply " + codec.decodeEnvelope(bytes.flip());
        } catch (EnvelopeException e) {
            return "error " + e.code + ": " + e.getMessage();
        }
    }

    /** What Android does meanwhile: runs the main thread, starts services, answers 810 and 812. */
    void android() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each requested service is built and given one command, in the order it was requested.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("  service " + intent.getComponent().getShortClassName());
            Robolectric.buildService(SolvaZoService.class, intent).create().startCommand(0, ++started);
        }
        // Started activities are only drained and logged.
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("  activity " + intent);
        }
        for (ShadowActivity.IntentForResult asked; (asked = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Requests with any other code are dropped without an answer.
            if (asked.requestCode != 810 && asked.requestCode != 812) continue;
            boolean yes = asked.requestCode == 810 ? consent.equals("granted") : installAllowed;
            System.out.println("  answers " + asked.requestCode + (yes ? " with OK" : " with CANCELED"));
            // For 812 the install permission is set on the package manager before the result is
            // delivered, so the app sees it when it handles that result.
            if (asked.requestCode == 812) {
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(yes);
            }
            shadowOf(activity).receiveResult(asked.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }
}
