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

    public UdpEndpoint(HostPort2 address) {
        this(address, null);
    }

    private UdpEndpoint(HostPort2 address, MapCollection properties) {
        super(properties);
        if (address == null) Assert.check(false, "UDP endpoint without address");
        this.address = address;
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
    public Listener create(SocketSystem system) {
        if (system.system.config.logEnabled)
            Log.log((Object) ("Listen: " + this), 15, "socksys");
        return (Listener) system.system.dispatcher.create(system, this);
    }

    @Override
    public SocketCallback createAction(SocketSystem system, ConnectOptions options) {
        final SocketCallback result = new Connected(this);
        if (options == null) {
            result.fail(40027);
            return result;
        }
        final UdpSocketBase socket = system.system.dispatcher.create(system, address.getAddress());
        if (socket == null) result.fail(40102);
        else result.succeed((Listener) socket);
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
    static final class Connected implements SocketCallback {
        private final AbstractMessage target;
        private Listener socket;
        private int failure;

        Connected(AbstractMessage target) {
            this.target = target;
        }

        public void fail(int code) {
            failure = code;
            Log.log((Object) ("Cannot connect to " + target + ": " + code), 15, "socksys");
        }

        public void succeed(Listener connected) {
            socket = connected;
        }

        public Listener getSocket() {
            return socket;
        }

        @Override
        public String toString() {
            return "connect to " + target + (socket != null ? " done" : failure != 0 ? " failed " + failure : "");
        }
    }
}
