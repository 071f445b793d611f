package prirono;

/**
 * Creates the datagram socket of an octogram dispatcher for the target of an octogram endpoint:
 * once the socket is there, a dispatcher on it is made known to the socket system, so that
 * connects to the endpoint's target find it.
 */
public final class OctogramDispatcher extends DispatcherCreator {
    final OctogramEndpoint endpoint;
    private final Host target;

    OctogramDispatcher(OctogramEndpoint endpoint, DispatcherCreator parent, Host target, SocketSystem system, ConnectOptions options) {
        super(parent, target, system, options);
        this.endpoint = endpoint;
        this.target = target;
    }

    @Override
    protected void handleSocket(SocksChannelBase socket) {
        final OctogramDispatcher2 dispatcher = new OctogramDispatcher2(socketSystem, target);
        dispatcher.setListener(socket);
        synchronized (context.datagramLock) {
            context.sessions.put(target, dispatcher);
        }
        Log.log("Octogram dispatcher ready for " + endpoint, 15, "socksys");
    }
}
