package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Gives the written bytes without the copy that toByteArray makes.
 */
public final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    public final byte[] buffer() {
        return this.buf;
    }
}
