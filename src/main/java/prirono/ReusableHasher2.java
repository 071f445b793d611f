package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteWriter;

/**
 * Base of the digests and MACs: hashSize is the length of the full digest and bufferSize the length
 * of the output, which buffer has room for. A subclass takes its input through writeBytesRange or
 * updateRange and gives its output through readInto or digestInto; each pair's default calls the
 * other, so a subclass overrides one of each.
 */
public abstract class ReusableHasher2 extends ReusableHasher {

    protected final int hashSize;
    protected final int bufferSize;
    protected final byte[] buffer;

    protected ReusableHasher2(int hashSize, int bufferSize) {
        this.hashSize = hashSize;
        this.bufferSize = bufferSize;
        this.buffer = new byte[Math.max(hashSize, bufferSize)];
    }

    @Override
    public int digestLength() {
        return bufferSize;
    }

    /**
     * The size of the output for an input of the given length; a digest's output has one size.
     */
    public int outputSize(int length) {
        return bufferSize;
    }

    public int update(byte[] data) {
        return updateRange(data, 0, data.length);
    }

    public int updateRange(byte[] data, int offset, int length) {
        return writeBytesRange(data, offset, length);
    }

    @Override
    public int writeBytesRange(byte[] data, int offset, int length) {
        return updateRange(data, offset, length);
    }

    /**
     * Completes the digest into the array at the offset and starts a new one.
     * @return the number of bytes written
     */
    public int readInto(byte[] out, int offset) {
        return digestInto(out, offset);
    }

    public int digestInto(byte[] out, int offset) {
        return readInto(out, offset);
    }

    /**
     * Completes the digest into the internal buffer.
     * @return the buffer, whose first bufferSize bytes are the digest
     */
    protected byte[] digest2() {
        digestInto(buffer, 0);
        return buffer;
    }

    protected byte[] digestBytes() {
        return digest2();
    }

    /**
     * Completes the digest and writes its bufferSize bytes to the writer.
     */
    public void digestTo(ByteWriter out) {
        writeTo(out);
    }

    @Override
    public void writeTo(ByteWriter out) {
        out.writeBytesRange(digestBytes(), 0, bufferSize);
    }

    /**
     * Completes the digest and compares it with the next bufferSize bytes of the reader.
     */
    @Override
    public boolean updateFrom(ByteReader reader) {
        final byte[] expected = new byte[bufferSize];
        final int read = reader.readBytesRange(expected, 0, bufferSize);
        final byte[] actual = digestBytes();
        if (read != bufferSize) return false;
        // Every byte is compared, so the time taken does not tell where a difference is.
        int diff = 0;
        for (int i = 0; i < bufferSize; i++) {
            diff |= actual[i] ^ expected[i];
        }
        return diff == 0;
    }
}
