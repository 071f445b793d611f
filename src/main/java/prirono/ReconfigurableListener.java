package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.syncexec2.ShutdownableComponent;
import prirono.util.ContextException;

/**
 * Listens on a set of addresses that can be extended later on.
 * For every address a handle is created and kept until it closes
 * or this listener shuts down.
 */
public final class ReconfigurableListener extends ShutdownableComponent {
    private final SocketSystem system;
    /** The handles by address */
    private final HashMap handles = new HashMap();
    private Binder datagramBinder;
    private PacketHandler streamHandler;
    private ResultListener packetReceiver;
    private ChannelRegistry httpRegistry;
    /**
     * This creates a listener that can add addresses it listens on
     */
    public ReconfigurableListener(SocketSystem system) {
        super(system.component);
        this.system = system;
    }

    public void setReceiver(ResultListener netReceiver) {
        packetReceiver = netReceiver;
        // Only packet handles get the new receiver; handles of other address types keep theirs.
        final IMapIterator it = handles.mapIterator();
        while(it.hasNext()) {
            it.next();
            if (it.key() instanceof AbstractPacketFactory) {
               ((StreamHandle)it.value()).setReceiver(netReceiver);
            }
        }
    }

    /**
     * Starts listening on each address of the given set that is not yet listened on
     */
    public void listen(AddressSet addresses) {
        // Addresses are mapped to their primary form first; a bad one is logged and skipped, so
        // the others still get listened on.
        final ConfigNode[] ads = addresses.transformEach(TransformContext.PRIMARY).getEntries();
        final int count = ads.length;
        for (int i = 0; i < count; ++i) {
            try {
                checkAddress(ads[i]);
                registerAddress(ads[i]);
            } catch (ContextException ex) {
                Log.log(ex, "Argument to ReconfigurableListener.listen(MultiSocketAddress) needs sanitizing: "+ads[i], 5, "socksys");
            }
        }
    }

    /**
     * Rejects an address type whose handler is not set; unknown types are only logged here and
     * skipped at registration.
     */
    private void checkAddress(ConfigNode b) throws ContextException {

        if (b instanceof AbstractMessage) {
            if (datagramBinder == null) {
                throw new ContextException(b, "Datagram addresses not supported here");
            }
        } else
        if (b instanceof ComponentMapper) {
            if (streamHandler == null) {
                throw new ContextException(b, "Stream addresses not supported here");
            }
        } else
        if (b instanceof HttpAddress) {
            if (httpRegistry == null) {
                throw new ContextException(b, "HTTP addresses not supported here");
            }
        } else        
        if (b instanceof AbstractPacketFactory) {
            if (packetReceiver == null) {
                throw new ContextException(b, "Packet addresses not supported here");
            }
        } else {
            Log.log("Strange type of socket address: "+b.getClass(), 5, "socksys");
        }
    }

    private void registerAddress(ConfigNode addr) {
        // Duplicates are ignored, so listen() can be called again with overlapping sets.
        if ( handles.containsKey(addr)) return;
        final ConnectionHandle b;
        // The order of the checks matters where an address matches more than one type; the first
        // match wins.
        if (addr instanceof AbstractMessage) {
            b = ((AbstractMessage)addr).createWith(system, datagramBinder);
        } else
        if (addr instanceof ComponentMapper) {
            b = ((ComponentMapper)addr).createWithContext(system, streamHandler);
        } else
        if (addr instanceof HttpAddress) {
            b = ((HttpAddress)addr).createWith(system, httpRegistry);
        } else
        if (addr instanceof AbstractPacketFactory) {
            b = ((AbstractPacketFactory)addr).createWith(system, packetReceiver);
        } else {
            Log.log("Strange type of socket address: "+addr.getClass(), 5, "socksys");
            return;
        }
        handles.put(addr,b);
        attachChild(b);
        // The watcher gets the address and handle so an entry can be dropped when its handle
        // closes.
        b.addCloseListener(new AddressWatcher(this, addr, b));
    }

    protected Object adjustShutdownResult(int causeFlags, Object cause) {
        // Handles are forgotten at shutdown; they are children, so they shut down with this
        // listener.
        handles.clear();
        return super.adjustShutdownResult(causeFlags, cause);
    }

    static HashMap getListeners(ReconfigurableListener listener) {
        return listener.handles;
    }

    /**
     * Listens again on the address whose handle closed unexpectedly. The closed handle is
     * forgotten first; nothing is restarted once this listener is shut down.
     */
    static void restart(ReconfigurableListener listener, ConnectionHandle closed, String address) {
        ConfigNode addr = null;
        final IMapIterator it = listener.handles.mapIterator();
        while (it.hasNext()) {
            it.next();
            if (it.value() == closed) {
                addr = (ConfigNode) it.key();
                break;
            }
        }
        if (addr == null) return;
        listener.handles.remove(addr);
        if (listener.isShutdown()) return;
        Log.log("Listening again on " + address, 15, "socksys");
        listener.registerAddress(addr);
    }
}
