package unnamed;

/**
 * The codec channels use unless told otherwise.
 */
public final class ChannelCodec {
    public static final MessageCodec DEFAULT = StandardMessageCodec.instance;
}
