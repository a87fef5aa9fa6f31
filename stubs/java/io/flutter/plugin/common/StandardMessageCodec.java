// Stands in for the Flutter engine's io.flutter.plugin.common.StandardMessageCodec. The encoding is
// this stand-in's own: one type byte, then the value (numbers big-endian, sizes as 4-byte ints).
// Type bytes from 128 up are left to subclasses for their own types.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private static final byte NULL = 0;
    private static final byte TRUE = 1;
    private static final byte FALSE = 2;
    private static final byte INT = 3;
    private static final byte LONG = 4;
    private static final byte DOUBLE = 5;
    private static final byte STRING = 6;
    private static final byte BYTES = 7;
    private static final byte LIST = 8;
    private static final byte MAP = 9;

    @Override
    @Nullable
    public ByteBuffer encodeMessage(@Nullable Object message) {
        if (message == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        writeValue(stream, message);
        byte[] bytes = stream.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    @Override
    @Nullable
    public Object decodeMessage(@Nullable ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.order(ByteOrder.BIG_ENDIAN);
        Object value = readValue(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    /** Writes the type byte and the value; subclasses write their own types and fall back to this. */
    protected void writeValue(@NonNull ByteArrayOutputStream stream, @Nullable Object value) {
        if (value == null) {
            stream.write(NULL);
        } else if (value instanceof Boolean) {
            stream.write((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            stream.write(INT);
            writeInt(stream, ((Number) value).intValue());
        } else if (value instanceof Long) {
            stream.write(LONG);
            writeLong(stream, (Long) value);
        } else if (value instanceof Double || value instanceof Float) {
            stream.write(DOUBLE);
            writeLong(stream, Double.doubleToLongBits(((Number) value).doubleValue()));
        } else if (value instanceof String) {
            stream.write(STRING);
            writeBytes(stream, ((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            stream.write(BYTES);
            writeBytes(stream, (byte[]) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            stream.write(LIST);
            writeInt(stream, list.size());
            for (Object item : list) {
                writeValue(stream, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            stream.write(MAP);
            writeInt(stream, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(stream, entry.getKey());
                writeValue(stream, entry.getValue());
            }
        } else {
            // Unlike Flutter's StandardMessageCodec, which also encodes BigInteger and int[],
            // long[], float[] and double[] values, this stub has no case for them, so such values
            // end up here and throw.
            throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
        }
    }

    /** Reads one type byte and the value that follows it. */
    @Nullable
    protected final Object readValue(@NonNull ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return readValueOfType(buffer.get(), buffer);
    }

    /** Reads the value of a type byte already read; subclasses read their own types first. */
    @Nullable
    protected Object readValueOfType(byte type, @NonNull ByteBuffer buffer) {
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return buffer.getInt();
            case LONG:
                return buffer.getLong();
            case DOUBLE:
                return Double.longBitsToDouble(buffer.getLong());
            case STRING:
                return new String(readBytes(buffer), StandardCharsets.UTF_8);
            case BYTES:
                return readBytes(buffer);
            case LIST: {
                int size = readSize(buffer, 1);
                ArrayList<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(buffer));
                }
                return list;
            }
            case MAP: {
                int size = readSize(buffer, 2);
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    Object key = readValue(buffer);
                    map.put(key, readValue(buffer));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }

    private static void writeInt(ByteArrayOutputStream stream, int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            stream.write(value >>> shift);
        }
    }

    private static void writeLong(ByteArrayOutputStream stream, long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            stream.write((int) (value >>> shift));
        }
    }

    private static void writeBytes(ByteArrayOutputStream stream, byte[] bytes) {
        writeInt(stream, bytes.length);
        stream.write(bytes, 0, bytes.length);
    }

    /** A size needs at least {@code bytesPerItem} bytes left per item. */
    private static int readSize(ByteBuffer buffer, int bytesPerItem) {
        int size = buffer.getInt();
        if (size < 0 || (long) size * bytesPerItem > buffer.remaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return size;
    }

    private static byte[] readBytes(ByteBuffer buffer) {
        byte[] bytes = new byte[readSize(buffer, 1)];
        buffer.get(bytes);
        return bytes;
    }
}
