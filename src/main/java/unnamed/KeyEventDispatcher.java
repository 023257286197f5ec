package unnamed;

/**
 * Sends a synthesized key event (down or up) for keyCode to the framework.
 */
public interface KeyEventDispatcher {
    void dispatch(boolean down, long keyCode, long time, long eventTime);
}
