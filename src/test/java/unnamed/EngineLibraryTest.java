/*
 * Robolectric tests for the engine-side parts: the standard message codec's envelopes and method
 * calls, the channel picked for a messenger, key event replies, dispatch and dead-key combining, a
 * surface callback driving the renderer, an image decoder that may mirror its result, and engine
 * release with later system UI visibility reports. The tests share the codec instance and two
 * helpers, one to build input buffers and one to turn any failure into a comparable string, so
 * most checks compare a list of outcomes in one assertion.
 */
package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.*;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EngineLibraryTest {
    /**
     * One shared codec instance serves every test; the codec calls here keep no state between
     * them.
     */
    static final MessageCodec CODEC = StandardMessageCodec.instance;

    /**
     * Each int is cut to its low byte; the flip sets the position to 0 and the limit to the count,
     * so the buffer is ready to decode.
     */
    static ByteBuffer bytes(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length);
        for (int value : values) buffer.put((byte) value);
        return buffer.flip();
    }

    /**
     * Turns an outcome into a string: "none" when nothing is thrown, code, message and details for
     * an EnvelopeException, simple class name and message for any other runtime exception; errors
     * such as assertion failures pass through.
     */
    static String failure(Runnable run) {
        try {
            run.run();
            return "none";
        } catch (EnvelopeException error) {
            return "envelope " + error.code + " " + error.getMessage() + " " + error.details;
        } catch (RuntimeException thrown) {
            return thrown.getClass().getSimpleName() + " " + thrown.getMessage();
        }
    }

    @Test
    public void codecRoundTripsRejectsCorruptionAndSystemChannels() {
        // One value of each kind the codec carries: null, both booleans, an int, a long past the
        // int range, a double, a 200-character non-ASCII string, a 70000-byte array, typed arrays,
        // and a map holding a list; deepEquals compares the arrays by content.
        var values = asList(null, true, false, -7, 1L << 40, 2.5, "\u00e9".repeat(200), new byte[70000],
                new int[]{1, -2}, new long[]{3}, new double[]{0.5}, Map.of("k", asList(1, "x")));
        // Encoding leaves the buffer positioned at its end, so it is flipped before decoding; the
        // same holds for every encode call below.
        var back = (List<?>) CODEC.decodeEnvelope(CODEC.encodeSuccessEnvelope(values).flip());
        assertTrue(Arrays.deepEquals(values.toArray(), back.toArray()));
        var wire = CODEC.encodeSuccessEnvelope(asList(0.5, new byte[300])).flip();
        var head = new byte[20];
        wire.get(head);
        // All 20 leading bytes are compared exactly, so any change in the wire layout of this
        // small list fails here.
        assertArrayEquals(new byte[]{0, 12, 2, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xe0, 0x3f, 8, (byte) 254, 44, 1}, head);
        var call = CODEC.decodeMethodCall(CODEC.encodeMethodCall(new MethodCall("m", Map.of("a", 1))).flip());
        assertEquals(asList("m", 1), asList(call.method, call.<Object>argument("a")));
        // An error envelope decodes to an EnvelopeException; only the start of the details is
        // checked, as they go on past the first line; below, each corrupted buffer must give the
        // failure in the same place in the list, and the empty one a BufferUnderflowException
        // instead of the codec's own message.
        assertTrue(failure(() -> CODEC.decodeEnvelope(CODEC.encodeErrorEnvelope(new IllegalStateException("boom"), "c", "m").flip()))
                .startsWith("envelope c m java.lang.IllegalStateException: boom\n"));
        // the first is a success with trailing data, which is read as an error envelope
        assertEquals(asList("envelope c null null", "IllegalArgumentException Envelope corrupted", "IllegalArgumentException Envelope corrupted",
                        "IllegalArgumentException Message corrupted", "BufferUnderflowException null"),
                Stream.of(bytes(0, 7, 1, 'v', 7, 1, 'c', 0, 0), bytes(2), bytes(1, 3, 0, 0, 0, 0, 0, 0), bytes(0, 99), bytes())
                        .map(corrupt -> failure(() -> CODEC.decodeEnvelope(corrupt))).toList());
        // Both malformed method calls must fail with the same message.
        for (var corrupt : asList(bytes(1, 0), bytes(7, 1, 'm', 0, 0)))
            assertEquals("IllegalArgumentException Method call corrupted", failure(() -> CODEC.decodeMethodCall(corrupt)));

        Messenger plain = (channel, handler) -> { };
        // The channel depends on the messenger's type: a plain messenger gets the system channel,
        // an EventMessenger the key event channel, both with the default codec.
        var system = new SystemChannels(plain).channel;
        var keys = new SystemChannels(new EventMessenger()).channel;
        assertEquals(asList(plain, "flutter/system", ChannelCodec.DEFAULT, "flutter/keyevent", ChannelCodec.DEFAULT),
                asList(system.messenger, system.name, system.codec, keys.name, keys.codec));
    }

    @Test
    public void keyRepliesDispatchAndDeadKeys() {
        var seen = new ArrayList<Object>();
        var replies = new KeyEmbedderResponseHandler(seen::add);
        // Expected results are true, false, false, false: the first reply still counts as true
        // though its position is past both bytes, and an empty buffer and null both give false.
        for (var reply : asList(bytes(1, 0).position(2), bytes(0, 1), bytes(), null)) replies.onMessage(reply);
        KeyEventDispatcher dispatcher = (down, key, time, eventTime) -> seen.add(down + " " + key + " " + time + " " + eventTime);
        var event = new KeyEvent(500, 900, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0);
        // Both kinds are expected to dispatch the same call: down false despite ACTION_DOWN, key
        // 29 from the KeyInfo, time 77, and the event time 900 rather than the down time 500.
        for (int kind : new int[]{0, 1}) new UpdateDownloader(dispatcher, new KeyInfo(29), 77, event, kind).run();
        assertEquals(asList(true, false, false, false, "false 29 77 900", "false 29 77 900"), seen);

        var combiner = new DeadKeyCombiner();
        // The high bit marks a dead key, as Android's combining accent flag does.
        int acute = 0x80000000 | '\u00b4';
        var typed = new StringBuilder();
        // Each call yields one character: a dead key yields the bare accent, a following e or a
        // yields the accented letter, x and q, which have no accented form here, come out
        // unchanged, and nothing is pending at the end.
        for (int key : new int[]{acute, 'e', 'x', acute, acute, 'a', acute, 'q'}) typed.append(combiner.combineChar(key));
        assertEquals("\u00b4\u00e9x\u00b4\u00b4\u00e1\u00b4q" + 0, typed.toString() + combiner.pendingDeadChar);
    }

    @Test
    public void surfaceCallbackFollowsTheRenderer() {
        var host = new SurfaceRendererHost(RuntimeEnvironment.getApplication());
        var callback = new SurfaceCallback(host);
        var jni = new FlutterJNI();
        host.renderer = new FlutterRenderer(jni);
        // The second round is unpaused; its checks show rendering and width only follow the
        // surface when the host is not paused, while surfaceAvailable is set in both rounds.
        for (boolean paused : new boolean[]{true, false}) {
            host.paused = paused;
            callback.surfaceCreated(null);
            callback.surfaceChanged(null, 0, 10, 20);
            assertEquals(asList(true, !paused, paused ? 0 : 10), asList(host.surfaceAvailable, jni.rendering, jni.width));
        }
        // Destroying the surface clears both the host's flag and the renderer's.
        callback.surfaceDestroyed(null);
        assertFalse(host.surfaceAvailable || jni.rendering);
    }

    @Test
    public void decodersKeepOrMirrorAndReportHeaders() {
        var source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        source.setPixel(0, 0, 0xffff0000);
        var png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        var buffer = ByteBuffer.wrap(png.toByteArray());
        // the platform decoder's result is kept as it is
        var plain = new ExifRotatingDecoder(new ImageSource(41), 0).decode(buffer, new ImageMetadata(90, 0));
        // The 90-degree rotation in the metadata leaves the size at 4 by 2 in both results; with
        // the horizontal flip the red pixel moves from column 0 to column 3, and -65536 is the int
        // value of that opaque red.
        var mirrored = new ExifRotatingDecoder(null, 1).decode(buffer, new ImageMetadata(90, BitmapTransforms.FLIP_HORIZONTAL));
        assertEquals(asList(4, 2, -65536, 4, 2, -65536), asList(plain.getWidth(), plain.getHeight(), plain.getPixel(0, 0),
                mirrored.getWidth(), mirrored.getHeight(), mirrored.getPixel(3, 0)));
        // Decoding through the source with address 41 reports the 4 by 2 header under that
        // address.
        assertArrayEquals(new int[]{4, 2}, FlutterJNI.imageHeaders.get(41L));
    }

    @Test
    public void releaseDisposesViewsAndUiVisibilityIsReportedLater() {
        var engine = new EngineCore();
        var seen = new ArrayList<Object>();
        engine.listeners.add(new Releasable() {
            // Records how many views the main controller still holds when listeners are told to
            // dispose; the expected 2 shows listeners run before the views are cleared.
            public void onDispose() { seen.add(engine.viewController.views.size()); }
            public void onStart() { }
        });
        var activity = Robolectric.setupActivity(Activity.class);
        for (int id : new int[]{3, 8}) engine.viewController.views.put(id, new View(activity));
        engine.secondaryViewController.views.put(5, new View(activity));
        // Release empties both view controllers and drops the key handler's character code
        // handler.
        new ReleasableOwner(engine).onDispose();
        assertTrue(engine.viewController.views.size() + engine.secondaryViewController.views.size() == 0
                && engine.keyEventHandler.characterCodeHandler == null);

        // Visibility changes are not reported at once; only after the main looper runs posted work
        // do they arrive in call order, the fullscreen flag as false and 0 as true.
        var listener = new SystemUiVisibilityListener(seen::add, activity.getWindow().getDecorView());
        listener.onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        listener.onSystemUiVisibilityChange(0);
        assertEquals(asList(2), seen);
        ShadowLooper.idleMainLooper();
        assertEquals(asList(2, false, true), seen);
    }
}
