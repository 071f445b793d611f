/*
 * Describes a stream endpoint layered over a packet socket address, passing identity, transport,
 * kind and rendering through to that socket. rebind and withProperties remap the socket and
 * properties through a TransformContext. createBase builds a listening Acceptor fed by a packet
 * handle of the socket. createSession starts a packet connect and wraps it in a ConnectingStream,
 * which ConnectCompletion later finishes.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * This address describes a stream endpoint on top of a packet
 * socket address. It is NOT a component, but it can be converted
 * into a component that listens or connects.
 */
public class StreamAddress extends ComponentMapper {
    /**
     * The underlying packet socket address.
     */
    public final AbstractPacketFactory socket;


    public StreamAddress(AbstractPacketFactory socket) {
        this(socket,null);
    }

    protected StreamAddress(AbstractPacketFactory socket, MapCollection props) {
        super(props);
        this.socket = socket;
    }

    public StreamAddress rebind(TransformContext ctx) {
        final AbstractPacketFactory newSocket = ctx.mapSocket(this.socket);
        final MapCollection newProps = ctx.computeMap(this);
        // Both comparisons are by identity, so an unchanged mapping returns this same instance
        // rather than a new address.
        if (newSocket == this.socket && newProps == properties) {
            return this;
        } else {
            return new StreamAddress(newSocket, newProps);
        }
    }


    // Overrides

    public final boolean isValidValue(Object obj) {
        if (! (obj instanceof StreamAddress)) return false;
        final StreamAddress sa = (StreamAddress)obj;
        // Only the sockets are compared; neither address's properties play any part.
        return socket.equals(sa.socket);
    }

    public final int hashCode() {
        return socket.hashCode() + 28839919; // *some* large number
    }

    public final AbstractPacketFactory getSocket() {
        return socket;
    }

    public final boolean hasTransport() {
        return socket.hasTransport();
    }

    public final int getPriority() {
        // A stream address ranks 10 above its socket; a socket of priority 5 gives 15.
        return 10+ socket.getPriority();
    }

    /** A stream address is of the kind of its packet socket. */
    public int getKind() {
        return socket.getKind();
    }

    public final TextAppender renderTo(TextAppender text) {
        return socket.renderTo(text).appendText("[++]");
    }

    protected XmlNode fromMap(HashMap seen) {
        final XmlNode node = new XmlNode("stream", seen);
        // The XML element is named stream and takes every attribute of the socket's own XML node.
        node.putAllAttributes(socket.toXmlNode().getAttributes2());
        return node;
    }

    public final Listener createBase(SocketSystem system) {
        final Acceptor bsl = new Acceptor(system, this);
        final ChannelSender bsr = new ChannelSender(this, bsl);
        // The ChannelSender links the socket's packet handle to the acceptor, which attaches that
        // handle under the name basepacket.
        bsl.attach(socket.createWith(system, bsr), "basepacket", false);
        return bsl;
    }

    public final ConnectingStream createSession(SocketSystem system, ConnectOptions info, OctoBuffer buf) {
        // A missing or empty initial buffer becomes null; otherwise copyWithExtraCapacity(30)
        // supplies the payload handed to the packet socket.
        final OctoBuffer payload =
              (buf==null || buf.isEmpty3()) ?
                   null :
                   buf.copyWithExtraCapacity(30);
        if (system.system.config.logEnabled) {
            Log.log("Connect: " +this, 15, "socksys");
        }
        final ConnectingStream attempt = new ConnectingStream(system, this);
        final ErrorResult session = socket.create(system, info, payload);
        attempt.addEntry(session);

        session.onComplete(new ConnectCompletion(this, attempt, session));
        return attempt;
    }

    public ConfigNode getParent() {
        return getSocket();
    }

    public ComponentMapper withProperties(TransformContext ctx) {
        return rebind(ctx);
    }
}
