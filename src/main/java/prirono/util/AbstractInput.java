package prirono.util;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractInput extends InputStream {

    /** Returns the next byte of data, or -1 if the end of the
     *  stream is reached. */
    public int read() throws IOException
    {
        // A one-byte read built on the bulk read; subclasses can override it to avoid the array
        // allocation.
        byte[] tmp = new byte[1];
        if (read(tmp,0,1) < 0) return -1;
        else return tmp[0] & 0xFF;
    }

    public final int read(byte[] data) throws IOException
    {
        return read(data,0,data.length);
    }

    /**
     * Reads from the stream
     * @returns number of bytes read, -1 if end of stream.
     */
    public abstract int read(byte[] data,int off,int len) throws IOException;

    /**
     * Skips by reading into a scratch array of at most 32000 bytes, so one call may skip fewer
     * than n bytes.
     */
    public long skip(long n) throws IOException
    {
        if (n<=0) return 0;
        
        // The cap also keeps the cast to int from overflowing for a large n.
        byte[] b = new byte[(int)(n >= 32000 ? 32000 : n)];
        int r = read(b,0,b.length);
        return r < 0 ? 0 : r;
    }

}
