package unnamed;

/**
 * Carries the messages of named channels between the platform and the Dart side.
 */
public interface Messenger {
    /**
     * Makes handler receive the messages sent on channel; null removes it.
     */
    void setMessageHandler(String channel, MessageHandler handler);
}
