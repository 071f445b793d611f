package prirono;

import java.io.IOException;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A TCP socket of the platform, opened by a socket factory or accepted by a listener: connects,
 * reads and writes without blocking and sets the socket options.
 */
public interface ConnectionRequest extends Selector2 {

    /**
     * Starts connecting.
     *
     * @return true if connected at once; otherwise finishConnect completes it
     */
    boolean connect(HostPort2 address) throws IOException;

    /**
     * @return true once connected
     */
    boolean finishConnect() throws IOException;

    /**
     * Writes as much of the reader's data as the socket takes; the reader advances past it.
     *
     * @return the number of bytes written
     */
    int write(DataReader data) throws IOException;

    /**
     * Reads at most maxBytes bytes, appending them to the buffer.
     *
     * @return the number of bytes read, or -1 at the end of the stream
     */
    int read(OctoBuffer buffer, int maxBytes) throws IOException;

    void shutdownOutput2() throws IOException;

    void bind3(HostPort2 address) throws IOException;

    /**
     * @return the local address, or null while not connected or bound
     */
    HostPort2 getLocalAddress();

    void setReuseAddress3(boolean reuse);

    void setSoLinger2(boolean on, int seconds);

    void setTcpNoDelay2(boolean on);

    void setKeepAlive2(boolean on);

    /**
     * Sets option 1 (keep-alive), 2 (no delay) or 6 (linger seconds, null for off).
     *
     * @return always null
     */
    Object setOption(int option, Object value);

    void close();
}
