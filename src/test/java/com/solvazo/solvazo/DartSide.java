package com.solvazo.solvazo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import unnamed.MethodCall;
import unnamed.StandardMessageCodec;

/** Plays the Dart UI: sends a method call on one of the app's channels and waits for the reply. */
public final class DartSide {
    /** channel: "update", "tunnel" or "settings"; an error reply is thrown as EnvelopeException. */
    public static Object call(MainActivity activity, String channel, String method, Object arguments) {
        var codec = StandardMessageCodec.instance;
        var message = codec.encodeMethodCall(new MethodCall(method, arguments)).flip();
        var reply = new CompletableFuture<ByteBuffer>();
        activity.engine.messenger.handleMessageFromDart("com.solvazo.solvazo/" + channel, message, reply::complete);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!reply.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.nanoTime() > deadline) {
                throw new AssertionError("no reply to " + channel + "/" + method);
            }
            try {
                reply.get(10, TimeUnit.MILLISECONDS);
            } catch (Exception notYet) {
            }
        }
        // notImplemented replies null; a reply's data ends at its position, as the codec leaves it
        ByteBuffer bytes = reply.join();
        return bytes == null ? null : codec.decodeEnvelope(bytes.flip());
    }
}
