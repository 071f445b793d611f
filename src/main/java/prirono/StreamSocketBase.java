package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * Base of stream sockets.
 */
public abstract class StreamSocketBase extends SocketInterests {
    protected StreamSocketBase(SyncTSComponent component) {
        super(component);
    }
}
