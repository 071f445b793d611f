package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * An octostream address: a stream protocol, named by protocol, carried over a datagram
 * transport. Streams on it are set up by an octostream dispatcher of the transport.
 */
public final class OctostreamProtocol extends AbstractPacketFactory {

    /** The name of the stream protocol. */
    final String protocol;

    /** The datagram address the streams are carried over. */
    final Host transport;

    OctostreamProtocol(String protocol, AbstractMessage transport) {
        this(protocol, transport, null);
    }

    private OctostreamProtocol(String protocol, AbstractMessage transport, MapCollection properties) {
        super(properties);
        if (!(transport instanceof Host))
            Assert.check(false, "An octostream needs a datagram host, not " + transport);
        this.protocol = protocol;
        this.transport = (Host) transport;
    }

    /**
     * Listening for octostreams needs the dispatcher of a stream socket layer; the listener fails
     * with 40027 when there is none.
     */
    @Override
    public Delegate create(SocketSystem system) {
        return SocketListener.listen(system.component, this, "no octostream dispatcher for " + protocol, 40027);
    }

    @Override
    public ErrorResult create(SocketSystem system, ConnectOptions options, OctoBuffer buffer) {
        if (options == null) return ErrorResult.withCode(system, this, 40027);
        Log.log((Object) ("No octostream dispatcher for " + this), 12, "octostrm");
        return ErrorResult.withCode(system, this, 40027);
    }

    @Override
    public AbstractPacketFactory withSettings(TransformContext context) {
        final Host newTransport = context.transform(transport);
        final MapCollection props = context.computeMap(this);
        if (newTransport == transport && props == properties) return this;
        return new OctostreamProtocol(protocol, newTransport, props);
    }

    @Override
    public ConfigNode getParent() {
        return transport;
    }

    @Override
    public int getKind() {
        return transport.getKind();
    }

    @Override
    protected boolean isValidValue(Object o) {
        if (!(o instanceof OctostreamProtocol)) return false;
        final OctostreamProtocol other = (OctostreamProtocol) o;
        return protocol.equals(other.protocol) && transport.equals(other.transport);
    }

    @Override
    public int hashCode() {
        return transport.hashCode() ^ protocol.hashCode() ^ 0x0c7057;
    }

    @Override
    public ConfigNode withParameter(TransformContext context) {
        return withSettings(context);
    }

    @Override
    protected XmlNode fromMap(HashMap map) {
        map.put("protocol", protocol);
        final CircularList children = new CircularList();
        children.add(transport.toXmlNode());
        return new XmlNode("octostream", map, children);
    }

    public TextAppender renderTo(TextAppender target) {
        return target.appendText("octostream:").appendText(protocol).appendChar('(').appendText(transport.toString()).appendChar(')');
    }
}
