package unnamed;

/**
 * Told, on the main thread, whether the system overlays (status and navigation bars) are shown.
 */
public interface PlatformHost {
    void systemChromeChanged(boolean overlaysVisible);
}
