/*
 * Turns values into bytes and back. writeValue appends a type byte and the payload to a stream,
 * recursing into lists and maps, and readValue consumes the same layout from a ByteBuffer,
 * recursing the same way. Numbers go through writeNumber in native order, lengths through
 * writeSize and readSize, and padding through writeAlignment and readAlignment. Alignment is
 * counted from the stream's first byte when writing and from buffer position zero when reading, so
 * padded values line up only when the buffer begins where the written stream began.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values in Flutter's standard message format: one type byte, then the value in native byte
 * order. Sizes under 254 take one byte, 254 announces two more bytes and 255 four more. Doubles
 * and the number arrays start at a multiple of their element size from the buffer start.
 */
public final class ValueCodec {
    /**
     * Shared instance: every member is static, and the private constructor allows no other
     * instance.
     */
    public static final ValueCodec instance = new ValueCodec();

    /**
     * Chooses the byte order in writeNumber, so written numbers match what a ByteBuffer in native
     * order reads back.
     */
    private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
    /**
     * Type tags: the first byte of each value, which readValue switches on.
     */
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7,
            BYTE_ARRAY = 8, INT_ARRAY = 9, LONG_ARRAY = 10, DOUBLE_ARRAY = 11, LIST = 12, MAP = 13;

    private ValueCodec() {
    }

    /**
     * Appends the value's tag and then its payload. Short and Byte are widened to int and Float to
     * double, so they read back as Integer and Double, and a Boolean needs no payload.
     */
    public static void writeValue(ByteArrayOutputStream stream, Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            stream.write(INT);
            writeNumber(stream, ((Number) value).intValue(), 4);
        } else if (value instanceof Long) {
            stream.write(LONG);
            writeNumber(stream, (Long) value, 8);
        } else if (value instanceof Double || value instanceof Float) {
            stream.write(DOUBLE);
            // The padding comes after the tag, so the eight bytes of the double start at a
            // multiple of 8. With the tag at offset 0 the stream size is 1, so 7 zero bytes are
            // written and the double begins at 8.
            writeAlignment(stream, 8);
            writeNumber(stream, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof CharSequence || value instanceof byte[]) {
            boolean text = value instanceof CharSequence;
            // Strings are measured in UTF-8 bytes, not in characters: a four-letter word with one
            // two-byte letter gets size 5.
            byte[] bytes = text ? value.toString().getBytes(StandardCharsets.UTF_8) : (byte[]) value;
            stream.write(text ? STRING : BYTE_ARRAY);
            writeSize(stream, bytes.length);
            stream.write(bytes, 0, bytes.length);
        } else if (value instanceof int[]) {
            int[] array = (int[]) value;
            stream.write(INT_ARRAY);
            writeSize(stream, array.length);
            // The padding follows the size, so its length depends on how wide the size is. A tag
            // at 0 and a one-byte size leave the stream at 2, then 2 zeros put the first element
            // at 4.
            writeAlignment(stream, 4);
            for (int element : array) {
                writeNumber(stream, element, 4);
            }
        } else if (value instanceof long[]) {
            long[] array = (long[]) value;
            stream.write(LONG_ARRAY);
            writeSize(stream, array.length);
            writeAlignment(stream, 8);
            for (long element : array) {
                writeNumber(stream, element, 8);
            }
        } else if (value instanceof double[]) {
            double[] array = (double[]) value;
            stream.write(DOUBLE_ARRAY);
            writeSize(stream, array.length);
            writeAlignment(stream, 8);
            for (double element : array) {
                writeNumber(stream, Double.doubleToLongBits(element), 8);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            stream.write(LIST);
            writeSize(stream, list.size());
            for (Object element : list) {
                // Each element carries its own tag, so a list may mix types and nest lists and
                // maps.
                writeValue(stream, element);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            stream.write(MAP);
            writeSize(stream, map.size());
            // Each key is written just before its value, which is the pairing readValue expects
            // when it reads them back.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // Any other type, such as a Set or a Character, is refused.
            Errors.illegalArgument("Unsupported value: " + value);
        }
    }

    /**
     * Reads one value from the buffer's position; the buffer must be in native byte order. An
     * empty buffer or an unknown type byte is reported as corruption.
     */
    public static Serializable readValue(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            Errors.fail("Message corrupted");
        }
        byte type = buffer.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return Boolean.TRUE;
            case FALSE:
                return Boolean.FALSE;
            case INT:
                // getInt follows the buffer's byte order, which has to agree with the
                // LITTLE_ENDIAN choice in writeNumber.
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                // Skips the same padding the writer added, counted from position 0 of the buffer.
                readAlignment(buffer, 8);
                return buffer.getDouble();
            case STRING:
            case BYTE_ARRAY: {
                // The size counts bytes, so the array is filled first and a string is then decoded
                // from it as UTF-8.
                byte[] bytes = new byte[readSize(buffer)];
                buffer.get(bytes);
                return type == STRING ? new String(bytes, StandardCharsets.UTF_8) : bytes;
            }
            case INT_ARRAY: {
                int[] array = new int[readSize(buffer)];
                readAlignment(buffer, 4);
                // The int view starts at the current position and takes the buffer's byte order,
                // but it does not move the buffer; hence the explicit advance of 4 bytes per
                // element.
                buffer.asIntBuffer().get(array);
                buffer.position(buffer.position() + 4 * array.length);
                return array;
            }
            case LONG_ARRAY: {
                long[] array = new long[readSize(buffer)];
                readAlignment(buffer, 8);
                buffer.asLongBuffer().get(array);
                buffer.position(buffer.position() + 8 * array.length);
                return array;
            }
            case DOUBLE_ARRAY: {
                double[] array = new double[readSize(buffer)];
                readAlignment(buffer, 8);
                buffer.asDoubleBuffer().get(array);
                buffer.position(buffer.position() + 8 * array.length);
                return array;
            }
            case LIST: {
                int size = readSize(buffer);
                // The capacity comes from the size field in the message.
                ArrayList<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer);
                // A HashMap keeps no entry order, and a repeated key keeps its last value.
                HashMap<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    // Java evaluates arguments left to right, so the key is read before its value.
                    map.put(readValue(buffer), readValue(buffer));
                }
                return map;
            }
            default:
                Errors.fail("Message corrupted");
                return null;
        }
    }

    private static void writeNumber(ByteArrayOutputStream stream, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Each write takes the low byte of the shifted value, low byte first when
            // LITTLE_ENDIAN: 0x0102 in 2 bytes gives 02 01, otherwise 01 02.
            stream.write((int) (value >>> (8 * (LITTLE_ENDIAN ? i : bytes - 1 - i))));
        }
    }

    private static void writeSize(ByteArrayOutputStream stream, int size) {
        // Sizes 0 to 253 fit in the one byte, while 254 and 255 are escape values: 300 is written
        // as 254 plus 2 bytes, and 70000 as 255 plus 4 bytes.
        if (size < 254) {
            stream.write(size);
        } else if (size <= 0xffff) {
            stream.write(254);
            writeNumber(stream, size, 2);
        } else {
            stream.write(255);
            writeNumber(stream, size, 4);
        }
    }

    private static void writeAlignment(ByteArrayOutputStream stream, int alignment) {
        int mod = stream.size() % alignment;
        // Writes alignment minus mod zeros when mod is nonzero, and none when it is zero: a 5-byte
        // stream aligned to 8 gets 3 zeros.
        for (int i = mod == 0 ? alignment : mod; i < alignment; i++) {
            stream.write(0);
        }
    }

    private static int readSize(ByteBuffer buffer) {
        // Masked so the byte is read unsigned, because the escape values 254 and 255 are negative
        // as a Java byte.
        int size = buffer.get() & 0xff;
        if (size < 254) {
            return size;
        }
        // getChar reads 16 bits unsigned, which covers the two-byte sizes up to 65535.
        return size == 254 ? buffer.getChar() : buffer.getInt();
    }

    private static void readAlignment(ByteBuffer buffer, int alignment) {
        // The position counts from the buffer's start, so it matches stream.size() in
        // writeAlignment only when the buffer begins where the stream did.
        int mod = buffer.position() % alignment;
        if (mod != 0) {
            buffer.position(buffer.position() + alignment - mod);
        }
    }
}
