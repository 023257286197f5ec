package unnamed;

/**
 * Answers the calls that arrive on one MessageChannel.
 */
public interface CallHandler {
    void handle(MethodCall call, MethodResult result);
}
