package unnamed;

/**
 * The native image generator (at address) that a decode reports to.
 */
public final class ImageSource {
    public final long address;

    public ImageSource(long address) {
        this.address = address;
    }
}
