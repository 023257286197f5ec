package unnamed;

/**
 * What is known of an encoded image: its EXIF rotation in degrees and BitmapTransforms flags.
 */
public final class ImageMetadata {
    public final int rotation;
    public final int flags;

    public ImageMetadata(int rotation, int flags) {
        this.rotation = rotation;
        this.flags = flags;
    }
}
