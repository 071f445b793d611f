package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.ContextException;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * An octostream address: a stream, spoken in the protocol named by protocol, carried over a
 * datagram transport. Streams on it are set up by an octostream dispatcher of the transport.
 */
public final class OctostreamProtocol extends ComponentMapper {

    /** The packet format the streams are spoken in. */
    final PacketProtocol protocol;

    /** The datagram address the streams are carried over. */
    final Host transport;

    /**
     * @param protocol the name of the packet format, e.g. "rpacket2"
     * @throws ContextException if no packet format has that name
     */
    OctostreamProtocol(String protocol, AbstractMessage transport) throws ContextException {
        this(protocolNamed(protocol), transport, null);
    }

    private OctostreamProtocol(PacketProtocol protocol, AbstractMessage transport, MapCollection properties) {
        super(properties);
        if (!(transport instanceof Host))
            Assert.check(false, "An octostream needs a datagram host, not " + transport);
        this.protocol = protocol;
        this.transport = (Host) transport;
    }

    /**
     * Listening for octostreams needs the octostream dispatcher of the transport; without one the
     * listener fails with 40027.
     */
    @Override
    public Listener createBase(SocketSystem system) {
        return Acceptor.listen(system, this, "no octostream dispatcher for " + protocol.getProtocolName(), 40027);
    }

    /**
     * Connecting needs the octostream dispatcher of the transport; without one the stream fails
     * with 40027.
     */
    @Override
    public ConnectingStream createSession(SocketSystem system, ConnectOptions options, OctoBuffer payload) {
        Log.log("No octostream dispatcher for " + this, 12, "octostrm");
        return ConnectingStream.create(system, this, 40027);
    }

    @Override
    public ComponentMapper withProperties(TransformContext context) {
        final Host newTransport = context.transform(transport);
        final MapCollection props = context.computeMap(this);
        if (newTransport == transport && props == properties) return this;
        return new OctostreamProtocol(protocol, newTransport, props);
    }

    @Override
    public ConfigNode getParent() {
        return transport;
    }

    /**
     * An octostream costs what its transport does.
     */
    @Override
    public int getPriority() {
        return transport.getPriority();
    }

    @Override
    public int getKind() {
        return transport.getKind();
    }

    @Override
    protected boolean isValidValue(Object o) {
        if (!(o instanceof OctostreamProtocol)) return false;
        final OctostreamProtocol other = (OctostreamProtocol) o;
        return protocol.getProtocolName().equals(other.protocol.getProtocolName()) && transport.equals(other.transport);
    }

    @Override
    public int hashCode() {
        return transport.hashCode() ^ protocol.getProtocolName().hashCode() ^ 0x0c7057;
    }

    @Override
    public ConfigNode withParameter(TransformContext context) {
        return withProperties(context);
    }

    @Override
    protected XmlNode fromMap(HashMap map) {
        map.put("protocol", protocol.getProtocolName());
        final CircularList children = new CircularList();
        children.add(transport.toXmlNode());
        return new XmlNode("octostream", map, children);
    }

    public TextAppender renderTo(TextAppender target) {
        return target.appendText("octostream:").appendText(protocol.getProtocolName()).appendChar('(').appendText(transport.toString()).appendChar(')');
    }

    /**
     * The packet format of that name among the ones the socket systems know, as a stream
     * protocol.
     */
    private static PacketProtocol protocolNamed(String name) throws ContextException {
        final SocketCreator[] formats = new SocketCreator[] {
            TcpLikeConnection.DEFAULT_FACTORY, TcpLikeConnection.ALT_FACTORY, TcpLikeConnection.THIRD_FACTORY };
        for (int i = 0; i < formats.length; i++) {
            if (formats[i].getFormatName().equals(name)) return new PacketFactoryAdapter(formats[i]);
        }
        throw new ContextException("protocol", "Unknown octostream protocol " + name);
    }
}
