/*
 * Two overlay modes, each carrying the label string given in its declaration.
 */
package unnamed;

public enum SystemUiOverlayMode {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

    public final String label;

    SystemUiOverlayMode(String label) {
        this.label = label;
    }
}
