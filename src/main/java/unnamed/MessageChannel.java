package unnamed;

import android.util.Log;

/**
 * A named channel of method calls over a messenger, encoded with codec.
 */
public final class MessageChannel {
    public final Messenger messenger;
    public final String name;
    public final MessageCodec codec;

    public MessageChannel(Messenger messenger, String name, MessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * Hands each call on this channel to handler. Its answer is encoded as the reply; an exception
     * it throws becomes an error reply carrying the stack trace, and notImplemented an empty one.
     */
    public final void setCallHandler(CallHandler handler) {
        MessageCodec codec = this.codec;
        this.messenger.setMessageHandler(this.name, (message, reply) -> {
            try {
                handler.handle(codec.decodeMethodCall(message), new MethodResult() {
                    @Override
                    public void success(Object result) {
                        reply.onMessage(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(Object details, String code, String errorMessage) {
                        reply.onMessage(codec.encodeErrorEnvelope(details, code, errorMessage));
                    }

                    @Override
                    public void notImplemented() {
                        reply.onMessage(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MessageChannel#" + this.name, "Failed to handle method call", e);
                reply.onMessage(codec.encodeErrorWithStacktrace(e.getMessage(), Log.getStackTraceString(e)));
            }
        });
    }
}
