/*
 * Exposes a ByteReader as an input stream, delegating read, skip, available, mark and reset to the
 * reader.
 */
package prirono.util;

public final class WrappedInputStream extends AbstractInput {

    private final ByteReader reader;

    public WrappedInputStream(ByteReader reader) {
	this.reader = reader;
    }

    /**
     * Returns the reader's next unsigned byte and maps EndOfBufferException to -1 as the end of the stream.
     */
    public int read() {
	try {
	    return reader.readUnsignedByte();
	} catch (EndOfBufferException e) {
	    return -1;
	}
    }

    /**
     * The count comes straight from readBytesRange; unlike the single-byte read, no exception is
     * caught or translated here.
     */
    @Override public int read(byte[] b, int off, int len) {
	return reader.readBytesRange(b, off, len);
    }

    @Override public int available() {
	return reader.remaining();
    }

    @Override public long skip(long n) {
	return reader.skip(n);
    }

    @Override public boolean markSupported() {
	return reader.isEmpty();
    }

    @Override public void mark(int readlimit) {
	reader.mark();
    }

    @Override public void reset() {
	reader.resetPosition();
    }
}
