package prirono;

import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlResolver;

/**
 * A listener that applies the IP filter of its address: the "filter" element of the address
 * (NodeMatcher.FILTER) gives, in its "allow" attribute, the subnets connections may come from.
 * Connections from other addresses are closed before they reach the receiver. An address
 * without a filter keeps the listener it was given.
 */
public final class IpFilteredListener extends Acceptor {

    private final AccessList filter;

    private IpFilteredListener(SocketSystem system, ComponentMapper address, AccessList filter) {
        super(system, address);
        this.filter = filter;
    }

    /**
     * Wraps the listener made for the address with the address's IP filter, if it has one.
     */
    public static Listener wrapWithIpFilter(ComponentMapper address, Listener listener) {
        final Object spec = address.getProperty(NodeMatcher.FILTER);
        if (spec == null) return listener;
        final SocketSystem system = listener.getComponent().getSocketSystem();
        final AccessList filter;
        try {
            filter = AttributeParser.requireAccessList((XmlResolver) spec, "allow");
        } catch (ContextException e) {
            listener.close();
            return Acceptor.listen(system, address, "bad IP filter: " + e.getMessage(), 40106);
        }
        final IpFilteredListener result = new IpFilteredListener(system, address, filter);
        listener.setListener(result);
        listener.setReadyHandler(new ListeningTask(result));
        result.attach(listener, "ipfilter", false);
        return result;
    }

    /**
     * Passes on a connection whose addresses the filter allows, and closes any other.
     */
    @Override
    public void handle(OctoBuffer data, ConnectionContext2 connection) {
        final HostPort2 local = connection.getRoot().getLeafType();
        final HostPort2 remote = connection.getParentContext().getLeafType();
        if (!filter.matches(local, remote)) {
            Log.log("IP filter of " + getChannel() + " rejects " + remote, 15, "socksys");
            connection.close();
            return;
        }
        super.handle(data, connection);
    }

    /** Marks the filtering listener as listening once the one it wraps listens. */
    static final class ListeningTask implements Runnable {
        private final IpFilteredListener owner;

        ListeningTask(IpFilteredListener owner) {
            this.owner = owner;
        }

        public void run() {
            owner.onListening();
        }
    }
}
