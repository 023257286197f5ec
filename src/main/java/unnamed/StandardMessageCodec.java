/*
 * Encodes method calls and reply envelopes into direct ByteBuffers and decodes them back, writing
 * and reading each value through ValueCodec. An envelope starts with one flag byte: 0 means
 * success and is followed by one value, and 1 means error and is followed by code, message and
 * details. A method call has no flag byte, only the name and then the arguments. Decoders demand
 * that the buffer is fully consumed and pass any mismatch to Errors.fail.
 */
package unnamed;

import android.util.Log;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class StandardMessageCodec implements MessageCodec {

    /**
     * The class has no instance fields, so this one object can be shared by every user.
     */
    public static final StandardMessageCodec instance;

    static {
        instance = new StandardMessageCodec();
    }

    @Override
    public final ByteBuffer encodeSuccessEnvelope(Object result) {
        try {
            ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
            stream.write(0);
            ValueCodec.writeValue(stream, result);
            // The copy is bounded by size(), the count of bytes written, so no part of the backing
            // array past that count is sent.
            ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
            buffer.put(stream.buffer(), 0, stream.size());
            return buffer;
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final ByteBuffer encodeErrorWithStacktrace(String message, String stacktrace) {
        try {
            ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
            // Error flag, then the fixed code "error", the message, null details and the stack
            // trace text as a fourth value.
            stream.write(1);
            ValueCodec.writeValue(stream, "error");
            ValueCodec.writeValue(stream, message);
            ValueCodec.writeValue(stream, null);
            ValueCodec.writeValue(stream, stacktrace);
            ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
            buffer.put(stream.buffer(), 0, stream.size());
            return buffer;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final ByteBuffer encodeErrorEnvelope(Object details, String code, String message) {
        try {
            ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
            // Values go out as code, message, details: the order decodeEnvelope reads them, not
            // the order of the parameters.
            stream.write(1);
            ValueCodec.writeValue(stream, code);
            ValueCodec.writeValue(stream, message);
            // Throwables are sent as their stack trace text
            if (details instanceof Throwable) {
                ValueCodec.writeValue(stream, Log.getStackTraceString((Throwable) details));
            } else {
                ValueCodec.writeValue(stream, details);
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
            buffer.put(stream.buffer(), 0, stream.size());
            return buffer;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final ByteBuffer encodeMethodCall(MethodCall call) {
        ExposedByteArrayOutputStream stream = new ExposedByteArrayOutputStream();
        ValueCodec.writeValue(stream, (String) call.method);
        ValueCodec.writeValue(stream, call.arguments);
        ByteBuffer buffer = ByteBuffer.allocateDirect(stream.size());
        buffer.put(stream.buffer(), 0, stream.size());
        return buffer;
    }

    @Override
    public final MethodCall decodeMethodCall(ByteBuffer buffer) {
        // The native byte order is set on the caller's buffer itself, before any read, and stays
        // set after return.
        buffer.order(ByteOrder.nativeOrder());
        Serializable method = ValueCodec.readValue(buffer);
        Serializable arguments = ValueCodec.readValue(buffer);
        // Exactly two values with a String name are accepted; a non-String name or any trailing
        // byte goes to Errors.fail, and null is returned if that call comes back.
        if (method instanceof String && !buffer.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        Errors.fail("Method call corrupted");
        return null;
    }

    @Override
    public final Object decodeEnvelope(ByteBuffer buffer) {
        buffer.order(ByteOrder.nativeOrder());
        // On an empty buffer this get throws BufferUnderflowException before any check runs.
        byte flag = buffer.get();
        if (flag != 0) {
            if (flag != 1) {
                Errors.fail("Envelope corrupted");
                return null;
            }
        } else {
            Serializable result = ValueCodec.readValue(buffer);
            if (!buffer.hasRemaining()) {
                return result;
            }
        }
        // A success envelope with trailing data falls through to the error decoding
        Serializable code = ValueCodec.readValue(buffer);
        Serializable message = ValueCodec.readValue(buffer);
        Serializable details = ValueCodec.readValue(buffer);
        // A well-formed error envelope is never returned but thrown: flag 1 followed by the values
        // "E1", null, 42 yields an EnvelopeException with details 42, code "E1" and no message.
        if (code instanceof String && (message == null || message instanceof String)
                && !buffer.hasRemaining()) {
            throw new EnvelopeException(details, (String) code, (String) message);
        }
        Errors.fail("Envelope corrupted");
        return null;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as it is;
        // the RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
