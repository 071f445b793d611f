package prirono;

import java.io.IOException;

/**
 * A bound UDP socket: sends and receives datagrams, each with its peer address. run() closes it.
 */
public interface Channel3 extends Action {

    /**
     * Sends the buffer's data to the buffer's address.
     *
     * @param timeout milliseconds to wait at most
     */
    void writeData(AddressedBuffer packet, int timeout) throws IOException;

    /**
     * Receives one datagram into the buffer, with the sender's address.
     *
     * @param timeout milliseconds to wait at most; 0 waits without limit
     * @return false if nothing came within the timeout
     */
    boolean receive(AddressedBuffer packet, int timeout) throws IOException;

    /**
     * @return the local address the socket is bound to
     */
    HostPort2 getSession();

    /**
     * Sets the size of the send buffer (isSend) or of the receive buffer.
     */
    void setFlag(boolean isSend, int value);
}
