package unnamed;

import java.nio.ByteBuffer;

/**
 * Receives the encoded reply to a message; null means no reply (nobody handled it).
 */
public interface BinaryReplyHandler {
    void onMessage(ByteBuffer reply);
}
