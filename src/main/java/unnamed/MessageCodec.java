package unnamed;

import java.nio.ByteBuffer;

/**
 * Turns channel calls and their replies into bytes and back.
 */
public interface MessageCodec {
    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorWithStacktrace(String message, String stacktrace);

    ByteBuffer encodeErrorEnvelope(Object details, String code, String message);

    ByteBuffer encodeMethodCall(MethodCall call);

    MethodCall decodeMethodCall(ByteBuffer buffer);

    Object decodeEnvelope(ByteBuffer buffer);
}
