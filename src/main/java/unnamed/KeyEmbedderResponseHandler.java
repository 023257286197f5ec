/*
 * Turns the framework's binary reply to a key event into a boolean and hands it to the callback; a
 * null or empty reply counts as false.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

public final class KeyEmbedderResponseHandler implements BinaryReplyHandler {

    public final KeyEventCallback callback;

    public KeyEmbedderResponseHandler(KeyEventCallback callback) {
        this.callback = callback;
    }

    @Override // unnamed.BinaryReplyHandler
    public final void onMessage(ByteBuffer byteBuffer) {
        boolean reply;
        if (byteBuffer != null) {
            // The rewind reads byte 0 even if the buffer was read before; capacity, not remaining,
            // is checked, so a one-byte buffer holding 1 yields true.
            byteBuffer.rewind();
            if (byteBuffer.capacity() == 0) {
                reply = false;
            } else {
                reply = byteBuffer.get() != 0;
            }
        } else {
            Log.w("KeyEmbedderResponder", "A null reply was received when sending a key event to the framework.");
            reply = false;
        }
        this.callback.handle(reply);
    }
}
