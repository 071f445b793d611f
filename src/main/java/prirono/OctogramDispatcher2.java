package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;

/**
 * Multiplexes octogram sockets over one datagram socket to or at a host: each socket is known by
 * its octoport, a short number in the header of its datagrams. Ports for outgoing sockets are
 * picked at random; the dispatcher lives as long as its datagram socket.
 */
public final class OctogramDispatcher2 extends ShutdownableComponent {

    /** The host the datagram socket is bound to or talks to. */
    final Host target;

    /** The datagram socket the octograms go over, once there is one. */
    SocksChannelBase listener;

    private final HashMap sockets = new HashMap();
    private final Waitable lock = Waitable.create(this, "octoports");

    OctogramDispatcher2(SyncTSComponent component, Host target) {
        super(component);
        this.target = target;
    }

    OctogramDispatcher2(SocketSystem system, Host target) {
        this(system.component, target);
    }

    /**
     * Sets the datagram socket; the dispatcher ends when it does.
     */
    void setListener(SocksChannelBase socket) {
        this.listener = socket;
        socket.addRunnable(new ListenerEndTask(this));
    }

    /**
     * Picks a free port at random, or 0 if the dispatcher has ended or no free port was found.
     * Outgoing ports are odd, the others even, so that both sides of a pair never clash.
     */
    int allocatePort(boolean outgoing, ShortKeyGenerator keys) {
        if (isShutDown()) return 0;
        synchronized (lock) {
            for (int tries = 0; tries < 64; tries++) {
                int port = keys.generateKey() & 0xfffe;
                if (outgoing) port |= 1;
                if (port != 0 && !sockets.containsKey(Integer.valueOf(port))) return port;
            }
        }
        return 0;
    }

    /**
     * Registers the socket under its port; false if the dispatcher has ended or the port is taken.
     * A validating socket replaces the one it was moved from.
     */
    boolean register(int port, MovedSocket socket, boolean validator) {
        if (isShutDown()) return false;
        synchronized (lock) {
            final Integer key = Integer.valueOf(port);
            if (sockets.containsKey(key) && !validator) return false;
            sockets.put(key, socket);
            return true;
        }
    }

    /**
     * Takes the socket off its port, if it still holds it.
     */
    void unregister(int port, MovedSocket socket) {
        synchronized (lock) {
            final Integer key = Integer.valueOf(port);
            if (sockets.get(key) == socket) sockets.remove(key);
        }
    }

    /**
     * The socket registered under the port, or null.
     */
    MovedSocket lookup(int port) {
        synchronized (lock) {
            return (MovedSocket) sockets.get(Integer.valueOf(port));
        }
    }

    @Override
    public String toString() {
        return "octogram dispatcher for " + target;
    }

    static void listenerEnded(OctogramDispatcher2 dispatcher) {
        dispatcher.failWithStatus(40036);
    }

    /** Ends the dispatcher when its datagram socket ends. */
    static final class ListenerEndTask implements Runnable {
        private final OctogramDispatcher2 dispatcher;

        ListenerEndTask(OctogramDispatcher2 dispatcher) {
            this.dispatcher = dispatcher;
        }

        public void run() {
            listenerEnded(dispatcher);
        }
    }
}
