package prirono.util;

import java.nio.ByteBuffer;

import prirono.Assert;

/**
 * Lends the unread bytes of a reader out as a read-only java.nio ByteBuffer, for APIs such as
 * SSLEngine. Contiguous bytes are shared; bytes that wrap around the end of the reader's array
 * are copied into a private array of at most the given size. {@link #release()} consumes from
 * the reader the bytes the ByteBuffer's user read.
 */
public final class BufferView {

    private final byte[] scratch;
    private DataReader source;
    private ByteBuffer buffer;
    private int start;

    public BufferView(int size) {
        scratch = new byte[size];
    }

    /**
     * Only one view may be out at a time; release must come before the next wrap.
     */
    public ByteBuffer wrap(DataReader reader) {
        Assert.isTrue(source == null, "BufferView wrapped twice without release");
        source = reader;
        int length = reader.digestLength();
        if (!reader.isEmpty2()) {
            // Contiguous: capacity() is the index of the first unread byte in the array.
            start = reader.capacity();
            buffer = ByteBuffer.wrap(reader.toArray(), start, length).asReadOnlyBuffer();
        } else {
            length = Math.min(length, scratch.length);
            start = 0;
            // Copied without consuming: read, then go back to the mark.
            reader.mark();
            reader.readBytesRange(scratch, 0, length);
            reader.resetPosition();
            buffer = ByteBuffer.wrap(scratch, 0, length).asReadOnlyBuffer();
        }
        return buffer;
    }

    /** Consumes the bytes read from the lent ByteBuffer and ends the loan. */
    public void release() {
        Assert.isTrue(source != null, "BufferView released without wrap");
        int consumed = buffer.position() - start;
        if (consumed > 0) {
            source.skip(consumed);
        }
        source = null;
        buffer = null;
    }
}
