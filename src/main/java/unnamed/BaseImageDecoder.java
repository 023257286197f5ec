package unnamed;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes encoded images with the platform's ImageDecoder, reporting each header to the image
 * source.
 */
public class BaseImageDecoder {
    public final ImageSource source;

    public BaseImageDecoder(int kind, ImageSource source) {
        this.source = source;
    }

    /** The decoded bitmap, or null when the platform decoder cannot decode the bytes. */
    public Bitmap decode(ByteBuffer buffer, ImageMetadata metadata) {
        try {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(buffer), new HeaderDecodedListener(this));
        } catch (IOException e) {
            return null;
        }
    }
}
