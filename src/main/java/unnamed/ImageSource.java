package unnamed;

/**
 * The native image generator (at address a) that a decode reports to.
 */
public final class ImageSource {
    public final long a;

    public ImageSource(long a) {
        this.a = a;
    }
}
