package unnamed;

/**
 * Work posted to run later. Kind 1 (the one used) reports a system UI visibility change to the
 * SystemUiVisibilityListener's host: overlays are visible unless the fullscreen flag (4) is set.
 */
public final class DeferredTask implements Runnable {
    public final int value;
    public final Object target;

    public DeferredTask(int value, int kind, Object target) {
        this.value = value;
        this.target = target;
    }

    @Override
    public final void run() {
        ((SystemUiVisibilityListener) this.target).host.systemChromeChanged((this.value & 4) == 0);
    }
}
