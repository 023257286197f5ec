package unnamed;

/**
 * The engine that carries the user interface's channel messages.
 */
public final class FlutterEngine {
    public final EventMessenger messenger = new EventMessenger();
}
