package unnamed;

/**
 * Told whether the framework handled a key event.
 */
public interface KeyEventCallback {
    void handle(boolean handled);
}
