/*
 * Holds a singleton and a default buffer size computed once at class load by
 * BitmapTransforms.intProperty from the named property, 64 and the bounds 1 and 2147483646.
 */
package unnamed;

public final class ChannelDefaults {

    public static final ChannelDefaults instance = new ChannelDefaults();
    public static final int DEFAULT_BUFFER_SIZE;

    static {
        DEFAULT_BUFFER_SIZE = (int) BitmapTransforms.intProperty(64, 1, 2147483646L, "kotlinx.coroutines.channels.defaultBuffer");
    }
}
