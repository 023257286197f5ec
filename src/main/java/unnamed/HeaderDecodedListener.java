/*
 * Sets up each image decode once its header is known: the output is forced to sRGB and
 * ImageDecoderHelper.configure is applied. Then, if the holder has a source, FlutterJNI.b receives
 * that source's address with the image's width and height.
 */
package unnamed;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {

    public final BaseImageDecoder holder;

    public HeaderDecodedListener(BaseImageDecoder holder) {
        this.holder = holder;
    }

    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        imageDecoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
        ImageDecoderHelper.configure(imageDecoder);
        ImageSource imageSource = this.holder.source;
        // With no source set, only the decoder settings are applied.
        if (imageSource != null) {
            Size size = imageInfo.getSize();
            int imageWidth = size.getWidth();
            int imageHeight = size.getHeight();
            FlutterJNI.b(imageSource.address, imageWidth, imageHeight);
        }
    }
}
