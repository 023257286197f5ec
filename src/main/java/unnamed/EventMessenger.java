package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * The engine's messenger. Messages from the Dart side arrive as events on the main thread, where
 * the channel's handler answers them.
 */
public final class EventMessenger implements Messenger {
    public final HashMap<String, ChannelHolder> handlers = new HashMap<>();
    public final Handler mainThread = new Handler(Looper.getMainLooper());

    @Override
    public final void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            this.handlers.remove(channel);
        } else {
            this.handlers.put(channel, new StaticStateHolder(handler));
        }
    }

    /**
     * Delivers a message sent by the Dart side on channel. A channel without a handler gets a
     * null reply.
     */
    public final void handleMessageFromDart(String channel, ByteBuffer message, BinaryReplyHandler reply) {
        this.mainThread.post(() -> {
            ChannelHolder holder = this.handlers.get(channel);
            if (holder == null) {
                reply.onMessage(null);
            } else {
                holder.getHandler().onMessage(message, reply);
            }
        });
    }
}
