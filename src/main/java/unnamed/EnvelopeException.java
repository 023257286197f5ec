/*
 * Carries an error's code and details as an unchecked exception.
 */
package unnamed;

/**
 * An error envelope read by StandardMessageCodec.decodeEnvelope.
 */
public final class EnvelopeException extends RuntimeException {
    public final Object details;
    public final String code;

    public EnvelopeException(Object details, String code, String message) {
        // The message is held by RuntimeException, so getMessage returns it.
        super(message);
        this.details = details;
        this.code = code;
    }
}
