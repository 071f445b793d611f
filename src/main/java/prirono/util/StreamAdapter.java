/*
 * Adapts any InputStream to AbstractInput by forwarding each call, including mark and reset, to
 * the wrapped stream.
 */
package prirono.util;

import java.io.IOException;
import java.io.InputStream;

public final class StreamAdapter extends AbstractInput {
    private final InputStream source;

    public static AbstractInput wrap(InputStream stream) {
        return new StreamAdapter(stream);
    }

    private StreamAdapter(InputStream source) {
        this.source = source;
    }

    /**
     * Forwarding here bypasses AbstractInput's one-byte-array read.
     */
    public int read() throws IOException { return source.read(); }

    public int read(byte[] b, int off, int len) throws IOException { return source.read(b,off,len); }

    /**
     * The source's own skip is used instead of AbstractInput's version, which reads at most 32000
     * bytes.
     */
    public long skip(long n) throws IOException { return source.skip(n); }

    public void close() throws IOException { source.close(); }

    public int available() throws IOException { return source.available(); }

    public boolean markSupported() { return source.markSupported(); }

    public void mark(int readlimit) { source.mark(readlimit); }

    public void reset() throws IOException { source.reset(); }
}
