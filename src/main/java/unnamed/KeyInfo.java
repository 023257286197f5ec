package unnamed;

/**
 * A key whose pressed state is kept in step with the framework.
 */
public final class KeyInfo {
    public final long keyCode;

    public KeyInfo(long keyCode) {
        this.keyCode = keyCode;
    }
}
