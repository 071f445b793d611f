package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A raw UDP address: a host and port. Listening opens a socket bound there; connecting opens a
 * local socket that sends to it.
 */
public final class UdpEndpoint extends AbstractMessage {

    /** The host and port. */
    public final HostPort2 address;

    /**
     * Whether the socket is opened on its own fixed port, as a service port is; an endpoint with
     * port 0 takes whatever port the system gives.
     */
    public final boolean direct;

    public UdpEndpoint(HostPort2 address) {
        this(address, null);
    }

    private UdpEndpoint(HostPort2 address, MapCollection properties) {
        super(properties);
        if (address == null) Assert.check(false, "UDP endpoint without address");
        this.address = address;
        this.direct = address.getPort() != 0;
    }

    /**
     * Spreads the bits of a hash so that endpoints differing only in the port spread well.
     */
    public static int salt(int hash) {
        hash ^= (hash >>> 16);
        hash *= 0x45d9f3b;
        return hash ^ (hash >>> 16);
    }

    /**
     * Writes this endpoint as attributes into the map of an enclosing node.
     */
    public void fillMap(HashMap map) {
        map.put("ipp", address.toString());
    }

    @Override
    public SocksChannelBase create(SocketSystem system) {
        if (system.system.config.logEnabled)
            Log.log("Listen: " + this, 15, "socksys");
        return system.system.dispatcher.create(system, this);
    }

    @Override
    public SocketCallback createAction(SocketSystem system, ConnectOptions options) {
        final SocketCallback result = new Connected(system, this);
        if (options == null) {
            result.fail(40027);
            return result;
        }
        final UdpSocketBase socket = system.system.dispatcher.create(system, address.getAddress());
        if (socket == null) result.fail(40102);
        else result.succeed(socket);
        return result;
    }

    @Override
    public AbstractMessage rebase(TransformContext context) {
        final MapCollection props = context.computeMap(this);
        return props == properties ? this : new UdpEndpoint(address, props);
    }

    @Override
    protected boolean isEquivalent(SocketSystem system, AbstractMessage other) {
        return other instanceof UdpEndpoint && address.isSameAs(((UdpEndpoint) other).address);
    }

    /**
     * Raw UDP puts no header of its own in front of the payload.
     */
    @Override
    public int getPriority() {
        return 0;
    }

    /**
     * Raw UDP adds nothing to a datagram beyond its payload.
     */
    @Override
    public int overhead() {
        return 0;
    }

    @Override
    public ConfigNode getParent() {
        return null;
    }

    @Override
    public int getKind() {
        return 3;
    }

    @Override
    protected boolean isValidValue(Object o) {
        return o instanceof UdpEndpoint && address.isSameAs(((UdpEndpoint) o).address);
    }

    @Override
    public int hashCode() {
        return salt(address.hashCode()) ^ 0x2b5c3d17;
    }

    @Override
    public ConfigNode withParameter(TransformContext context) {
        return rebase(context);
    }

    @Override
    protected XmlNode fromMap(HashMap map) {
        fillMap(map);
        return new XmlNode("udp", map);
    }

    public TextAppender renderTo(TextAppender target) {
        return target.appendText("UDP:").appendText(address.toString());
    }

    /**
     * The result of connecting: a UDP socket needs no handshake, so it is known at once.
     */
    static final class Connected extends prirono.syncexec2.ShutdownableComponent implements SocketCallback {
        private final AbstractMessage target;
        private SocksChannelBase socket;
        private int failure;

        Connected(SocketSystem system, AbstractMessage target) {
            super(system.component);
            this.target = target;
        }

        public void fail(int code) {
            failure = code;
            Log.log("Cannot connect to " + target + ": " + code, 15, "socksys");
            failWithStatus(code);
        }

        /**
         * Ends the connect with the socket.
         */
        public void succeed(SocksChannelBase connected) {
            if (isShutdown()) return;
            socket = connected;
            complete(40001);
        }

        public SocksChannelBase getSocket() {
            return socket;
        }

        @Override
        public String toString() {
            return "connect to " + target + (socket != null ? " done" : failure != 0 ? " failed " + failure : "");
        }
    }
}
