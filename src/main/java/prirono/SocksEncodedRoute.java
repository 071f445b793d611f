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
        // The prefix is ORed under 0xffff0000, so only its low 16 bits stay distinct; for example,
        // 5 becomes 0xffff0005.
        super(0xffff0000 | prefixgram, message, attributes);
    }

    public SocksEncodedRoute(int prefixgram, AbstractMessage message)
    {
        this(prefixgram, message, null );
    }

    public prirono.util.TextAppender writeTo(prirono.util.TextAppender appendTo)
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
        // An inlinable UDP endpoint is written as attributes of the prefixgram node; any other
        // spec becomes a child element.
        if (this.innerSpec instanceof UdpEndpoint && isInlinable(this.innerSpec)) {
            ((UdpEndpoint) this.innerSpec).fillMap(b2);
        }
        else {
            children.add(innerSpec.toXml());
        }
        return new XmlNode("prefixgram", b2, children);
    }

    @Override
    public int getEncodedLength()
    {
        // Adds nine to the inner spec's encoded length.
        return this.innerSpec.getEncodedLength() + 9;
    }

    @Override
    public int getPriority()
    {
        // Priority is always two above the inner spec's.
        return this.innerSpec.getPriority() + 2;
    }
}
