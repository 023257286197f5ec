package unnamed;

import java.nio.ByteBuffer;

/**
 * Handles the encoded messages of one channel and answers each through reply.
 */
public interface MessageHandler {
    void onMessage(ByteBuffer message, BinaryReplyHandler reply);
}
