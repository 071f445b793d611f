/*
 * Route wrapping an inner message with a prefix number: its text form appends the kind in
 * brackets, its XML form is a prefixgram node, and overhead and priority add fixed amounts to the
 * inner message's.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.xml.XmlNode;

/**
 * Route that wraps an inner message and adds a numeric prefix.
 */
public final class SocksEncodedRoute extends SocksRoute
{
    SocksEncodedRoute(int prefixgram, AbstractMessage message, MapCollection attributes)
    {
        // The prefix is ORed with 0xffff0000 before it is passed up; prefix 5 gives 0xffff0005,
        // which is -65531 as an int.
        super(0xffff0000 | prefixgram, message, attributes);
    }

    public SocksEncodedRoute(int prefixgram, AbstractMessage message)
    {
        this(prefixgram, message, null );
    }

    public prirono.util.TextAppender renderTo(prirono.util.TextAppender appendTo)
    {
        return this.innerSpec.appendTo(appendTo)
            .appendChar('[')
            .appendInt(this.kind)
            .appendChar(']');
    }

    @Override
    protected XmlNode toXmlNode(HashMap b2)
    {
        prirono.collections.util.CircularList children = new prirono.collections.util.CircularList();
        b2.put("prefix", Integer.toString(this.kind));
        // An inlinable UDP endpoint is merged into this node's attributes; any other inner message
        // becomes its only child.
        if (this.innerSpec instanceof UdpEndpoint && canInline(this.innerSpec)) {
            ((UdpEndpoint) this.innerSpec).fillMap(b2);
        }
        else {
            children.add(innerSpec.toXmlNode());
        }
        return new XmlNode("prefixgram", b2, children);
    }

    @Override
    public int overhead()
    {
        // Nine more than the inner overhead; getPriority likewise adds 2 to the inner priority.
        return this.innerSpec.overhead() + 9;
    }

    /**
     * The same route in the context: a new one only when the inner address or the properties
     * change.
     */
    @Override
    public Host rebase(TransformContext context)
    {
        final AbstractMessage inner = this.innerSpec.rebase(context);
        final MapCollection props = context.computeMap(this);
        // The route keeps its identity when rebasing changed nothing; otherwise a new one is built
        // with the same kind.
        if (inner == this.innerSpec && props == this.properties) return this;
        return new SocksEncodedRoute(this.kind, inner, props);
    }

    @Override
    public int getPriority()
    {
        return this.innerSpec.getPriority() + 2;
    }
}
