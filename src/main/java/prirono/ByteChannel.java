/*
 * Declares writing a byte array with a length, and querying an available count.
 */
package prirono;

public interface ByteChannel {
    public void write(byte[] data, int length);

    public int available();
}
