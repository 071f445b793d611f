package prirono.util;

import java.net.InetAddress;

import prirono.HostPort2;

/**
 * A growable array of bytes written at the end, with big-endian numbers, length-prefixed
 * strings, and a read position for reading the bytes back as a stream.
 */
public final class ByteArray {

    private byte[] data;
    private int size;
    private int readPosition;

    public ByteArray(int capacity) {
        data = (capacity == 0) ? ArrayUtil.EMPTY_BYTES : new byte[capacity];
    }

    public ByteArray() {
        this(64);
    }

    private void ensureRoom(int more) {
        int needed = size + more;
        if (needed <= data.length) return;
        int newSize = Math.max(16, data.length);
        while (newSize < needed) {
            newSize = newSize + (newSize >> 1);
        }
        byte[] bigger = new byte[newSize];
        System.arraycopy(data, 0, bigger, 0, size);
        data = bigger;
    }

    /** The number of bytes written. */
    public int size3() {
        return size;
    }

    /** The number of bytes written. */
    public int size() {
        return size;
    }

    /** The number of bytes after the read position. */
    public int remaining3() {
        return size - readPosition;
    }

    /** Drops all bytes and moves the read position back to 0. */
    public void clear() {
        size = 0;
        readPosition = 0;
    }

    /** The byte at the index, counted from the first byte written. */
    public byte getByte(int index) {
        if (index < 0 || index >= size) {
            throw new IntervalIndexException(index, 1, 0, size);
        }
        return data[index];
    }

    public int writeByte(int val) {
        ensureRoom(1);
        data[size++] = (byte) val;
        return 1;
    }

    /** Appends two bytes, big-endian. */
    public int writeShort(int val) {
        ensureRoom(2);
        data[size++] = (byte) (val >>> 8);
        data[size++] = (byte) val;
        return 2;
    }

    /** Appends four bytes, big-endian. */
    public int writeInt(int val) {
        ensureRoom(4);
        ByteUtils.putInt(data, size, val);
        size += 4;
        return 4;
    }

    /** Appends eight bytes, big-endian. */
    public int writeLong(long val) {
        writeInt((int) (val >>> 32));
        writeInt((int) val);
        return 8;
    }

    /**
     * Appends the string as an int byte count followed by its UTF-8 bytes; null is written as
     * the count -1.
     * @return the number of bytes written
     */
    public int writeString(String s) {
        if (s == null) {
            return writeInt(-1);
        }
        byte[] bytes = BaseCodec.stringToBytes(s);
        writeInt(bytes.length);
        writeBytesRange(bytes, 0, bytes.length);
        return 4 + bytes.length;
    }

    /**
     * Appends a host and port: a byte count, the address bytes (none if the host cannot be
     * resolved), then the port as two bytes.
     * @return the number of bytes written
     */
    public int writePacket(HostPort2 address) {
        InetAddress ip = address.getInetAddress();
        byte[] bytes = (ip == null) ? ArrayUtil.EMPTY_BYTES : ip.getAddress();
        writeByte(bytes.length);
        writeBytesRange(bytes, 0, bytes.length);
        writeShort(address.getPort());
        return 1 + bytes.length + 2;
    }

    /** Overwrites the four bytes at the index with the int, big-endian. */
    public void setInt(int index, int val) {
        if (index < 0 || index + 4 > size) {
            throw new IntervalIndexException(index, 4, 0, size);
        }
        ByteUtils.putInt(data, index, val);
    }

    public int writeBytesRange(byte[] bytes, int offset, int length) {
        ensureRoom(length);
        System.arraycopy(bytes, offset, data, size, length);
        size += length;
        return length;
    }

    /** Appends count zero bytes. */
    public void appendZeros(int count) {
        ensureRoom(count);
        for (int i = 0; i < count; i++) {
            data[size++] = 0;
        }
    }

    /** Appends all bytes of this array to the target. */
    public void copyTo(ByteArray target) {
        target.writeBytesRange(data, 0, size);
    }

    /** Appends all unread bytes of the reader, which are consumed. */
    public void readFrom(DataReader reader) {
        byte[] bytes = reader.readRest();
        writeBytesRange(bytes, 0, bytes.length);
    }

    /** A copy of all bytes written. */
    public byte[] toByteArray() {
        byte[] copy = new byte[size];
        System.arraycopy(data, 0, copy, 0, size);
        return copy;
    }

    /** A reader over all bytes written, sharing this array; nothing is copied. */
    public DataReader view() {
        return new OctoBuffer(0L, data, 0, size);
    }

    /** Moves the read position used by {@link #reader()}. */
    public void setReadPosition(int position) {
        if (position < 0 || position > size) {
            throw new IntervalIndexException(position, 0, 0, size);
        }
        readPosition = position;
    }

    /** A stream that reads from the read position on, moving it. */
    public AbstractInput reader() {
        return new ArrayReader(this);
    }

    /** The bytes as text, one char per byte. */
    public String toAsciiString() {
        return StringUtil.decodeLatin1(data, 0, size);
    }

    /** The bytes as text in the platform's default charset. */
    public String toDefaultString() {
        return new String(data, 0, size);
    }

    @Override
    public String toString() {
        return "ByteArray(" + size + ")";
    }

    /**
     * Reads a ByteArray from its read position.
     */
    private static final class ArrayReader extends AbstractInput {
        private final ByteArray source;

        ArrayReader(ByteArray source) {
            this.source = source;
        }

        public int read(byte[] b, int off, int len) {
            int left = source.size - source.readPosition;
            if (left <= 0) return (len == 0) ? 0 : -1;
            int n = Math.min(len, left);
            System.arraycopy(source.data, source.readPosition, b, off, n);
            source.readPosition += n;
            return n;
        }

        public int available() {
            return source.size - source.readPosition;
        }
    }

    /** Overwrites the byte at the index. */
    public void setByte(int index, int val) {
        if (index < 0 || index >= size) {
            throw new IntervalIndexException(index, 1, 0, size);
        }
        data[index] = (byte) val;
    }
}
