package prirono.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A growable target of bytes: values are written at the end, and room can be reserved and patched.
 */
public interface ByteSink extends ByteWriter {
    /**
     * Counts length more bytes as written, without setting them.
     * @return the stream position of the first reserved byte
     */
    public long reserveWrite(int length);

    /** XORs length bytes from the stream position with theByte. */
    public void xorAt(long position, int length, int theByte);

    /** Writes 1 for true and 0 for false. */
    public int writeBoolean(boolean val);

    /** Writes the UTF-8 bytes of the string, without a length or terminator. */
    public int writeString(String string);

    /**
     * Reads at most maxlength bytes from the stream into the end of this sink.
     * @param block if true, waits for more bytes when none are available
     */
    public int readFrom(InputStream in, int maxlength, boolean block) throws IOException;

    /** Puts up to length bytes of the reader in front of the current content. */
    public int readTo(DataReader reader, int length);

    /** Appends all readable bytes of the reader. */
    public int readTo(DataReader reader);
}
