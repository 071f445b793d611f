package prirono;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A reliable byte stream carried in the packets of a packet socket: written data is cut into
 * packets, received packets are read back in order, and an empty last packet ends the stream.
 */
public interface Channel2 {

    /**
     * Hands the channel an incoming packet to process.
     */
    void setHandler(BaseItem handler);

    void setTimeout(int timeout);

    /**
     * Opens the stream; no end-of-stream packet is sent for it.
     */
    void open();

    /**
     * Sends up to length bytes of the reader; the reader advances past those sent.
     *
     * @return the number of bytes sent
     */
    int writeBuffer(DataReader reader, int length);

    /**
     * Sends up to length bytes of data from offset.
     *
     * @return the number of bytes sent
     */
    int writeBytes(byte[] data, int offset, int length);

    boolean isReadable();

    boolean isWritable();

    /**
     * Sets the sequence position the stream starts at.
     */
    void setPosition(long position);

    /**
     * Ends the output with an end-of-stream packet.
     */
    void close();

    /**
     * Reads up to length bytes into the buffer.
     *
     * @return the number of bytes read, or -1 at the end of the stream
     */
    int readBuffer(OctoBuffer target, int length);

    /**
     * @return the state of the underlying socket
     */
    int available();

    void reset();

    void flush();

    boolean isOpen();

    Object setOption(int option, Object value);

    int getState();

    void shutdown();

    void setListener(PacketListener listener);
}
