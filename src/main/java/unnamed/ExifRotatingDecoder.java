package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ExifRotatingDecoder extends BaseImageDecoder {
    public final int variant;

    public ExifRotatingDecoder(ImageSource imageSource, int variant) {
        super(6, imageSource);
        this.variant = variant;
    }

    @Override
    public final Bitmap decode(ByteBuffer byteBuffer, ImageMetadata imageMetadata) {
        Bitmap bitmap;
        // Any nonzero variant skips the raw-byte fallback and only applies the flag transforms to
        // the base decoder's result.
        if (this.variant != 0) {
            return BitmapTransforms.transform(super.decode(byteBuffer, imageMetadata), imageMetadata.flags);
        }
        bitmap = super.decode(byteBuffer, imageMetadata);
        if (bitmap != null) {
            return bitmap;
        }
        // Fall back to decoding the raw bytes directly, applying the rotation by hand
        byte[] bytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(bytes);
        ((Buffer) byteBuffer).rewind();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Rotation is in degrees. At 90 or 270, createBitmap returns a bitmap with width and
        // height swapped. Bytes that don't decode stay a failed image (null).
        if (decoded != null && imageMetadata.rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(imageMetadata.rotation);
            Bitmap createBitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            // The unrotated bitmap is released once the rotated copy exists.
            decoded.recycle();
            bitmap = BitmapTransforms.transform(createBitmap, imageMetadata.flags);
        } else {
            bitmap = BitmapTransforms.transform(decoded, imageMetadata.flags);
        }
        return bitmap;
    }
}
