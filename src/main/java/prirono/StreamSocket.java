package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A connected stream socket: it can be read as a byte stream, and handed to a listener on
 * another component.
 */
public interface StreamSocket extends ConnectionContext2, ByteStream {
    /**
     * A name for the socket in log messages.
     */
    String getName();

    /**
     * Moves the socket to the component and hands it, with the bytes already read, to the
     * listener.
     */
    void attach(SyncTSComponent component, OctoBuffer data, ConnectionComponent listener);
}
