package unnamed;

/**
 * The answer to one channel call; the error arguments follow StandardMessageCodec.encodeErrorEnvelope.
 */
public interface MethodResult {
    void success(Object result);

    void error(Object details, String code, String message);

    void notImplemented();
}
