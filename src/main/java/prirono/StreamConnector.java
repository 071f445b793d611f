package prirono;

import prirono.util.OctoBuffer;

/**
 * Accepts the streams that arrive at an address and hands each connected stream on to the
 * receiver, with the bytes that came with it. A change of the address it serves is taken over.
 */
public class StreamConnector extends Acceptor {

    StreamConnector(SocketSystem system, ComponentMapper address) {
        super(system, address);
    }

    /**
     * The address served has become the given one.
     */
    public void handleAddress(ConfigNode address) {
        updateEndpoint(address);
    }

    /**
     * A stream has connected.
     */
    public void onConnected(OctoBuffer data, ConnectionContext2 stream) {
        handle(data, stream);
    }
}
