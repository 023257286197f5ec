package unnamed;

import android.graphics.ImageDecoder;

/**
 * Decoder settings shared by all image decodes.
 */
public final class ImageDecoderHelper {
    /** Pixels go to a software bitmap, which the engine can read. */
    public static void configure(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
