package prirono.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers for bytes: big-endian ints in arrays, XOR, comparing, hashing, gzip, and the
 * shared random generator.
 */
public final class ByteUtils {

    /** The shared random generator, for ids, nonces and jitter; not for keys. */
    public static final Random random = SharedRandom.random;

    private ByteUtils() {
    }

    /** Reads the big-endian int at offset. */
    public static int getInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24)
            | ((data[offset + 1] & 0xFF) << 16)
            | ((data[offset + 2] & 0xFF) << 8)
            | (data[offset + 3] & 0xFF);
    }

    /** Writes the int big-endian at offset. */
    public static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /** XORs length bytes of src, from srcOffset, into dst from dstOffset. */
    public static void xorInto(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        for (int i = 0; i < length; i++) {
            dst[dstOffset + i] ^= src[srcOffset + i];
        }
    }

    /** Whether both arrays hold the same bytes; two nulls are equal. */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        return ArrayUtil.bytesEqual(a, b);
    }

    /** Equality that allows nulls: two nulls are equal, a null equals nothing else. */
    public static boolean equalObjects(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }

    /**
     * Hashes length bytes from offset, going on from seed. Hashing a range in two parts, the
     * second seeded with the hash of the first, gives the hash of the whole range.
     */
    public static int hashSeeded(byte[] data, int offset, int length, int seed) {
        int hash = seed;
        for (int i = offset; i < offset + length; i++) {
            hash = 31 * hash + data[i];
        }
        return hash;
    }

    /** Appends the gzip-compressed bytes of source to target. */
    public static void gzip(ByteArray source, ByteArray target) throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream(source.size3() / 2 + 64);
        GZIPOutputStream zip = new GZIPOutputStream(packed);
        byte[] bytes = source.toByteArray();
        zip.write(bytes, 0, bytes.length);
        zip.close();
        byte[] result = packed.toByteArray();
        target.writeBytesRange(result, 0, result.length);
    }

    /** A UTC time stamp such as "2013-10-01 11:40:36.144 +0000". */
    public static String formatTime(long millis) {
        return DateFormatter.toDateTimeString(millis);
    }
}
