/*
 * Declares a byte source extending Probe, with unsigned single-byte reads, bulk reads, skipping,
 * and mark and reset of the position.
 */
package prirono.util;

public interface ByteReader extends Probe {

    public int remaining();

    public int readUnsignedByte() throws EndOfBufferException;

    public int readBytes2(byte[] b);

    public int readBytesRange(byte[] b, int off, int len);

    public long skip(long n);

    public boolean isEmpty();

    public void mark();

    public void resetPosition();
}
