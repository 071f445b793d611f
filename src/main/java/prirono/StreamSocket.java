package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A connected stream socket that can be handed to a listener on another component.
 */
public interface StreamSocket extends ConnectionContext2 {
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
