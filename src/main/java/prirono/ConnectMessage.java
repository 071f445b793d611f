/*
 * Wraps another ComponentMapper with a numeric prefix, both as an address that opens client
 * sessions and as a listener that binds under that prefix. Outgoing sessions get the prefix
 * written as a short in front of the buffer before the inner mapper builds the session. Listening
 * binds through PrefixDispatcher, which can fill in the actual prefix when 99999 was given. The
 * counted flag is stored as a SYMMETRIC entry in the property map and makes sessions come back
 * wrapped in PrefixedRequest; withContext builds a new message only when the inner mapper or the
 * properties change.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.collections.util.SingleEntryMap;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class ConnectMessage extends PersistentServer {
    public ConnectMessage(int k, ComponentMapper v) {
	this(k, v, false);
    }
    public ConnectMessage(int prefix_, ComponentMapper target, boolean counted)
	{
	super(counted?new SingleEntryMap(NodeMatcher.SYMMETRIC, Boolean.TRUE):null);
	inner = target;
	// Values other than 99999 are cut to 16 bits, so 65537 becomes 1; 99999 itself is stored
	// unchanged.
	if (prefix_!=99999) prefix = (short)prefix_;
	else prefix = prefix_;
    }

    private ConnectMessage(ComponentMapper target, int prefix_,
	    MapCollection properties_)
	{super(properties_);
	inner = target; prefix = prefix_;}

    public ConnectMessage withContext(TransformContext ctx) {
	ComponentMapper newInner = inner.withProperties(ctx);
	MapCollection newProperties = ctx.computeMap(this);
	// Returning this when nothing changed lets callers detect an unchanged node by identity.
	if (newInner ==inner && newProperties ==properties) return this;
	else return new ConnectMessage(newInner, prefix, newProperties);
    }

    @Override
    public boolean sameAs(Object obj) {
	if (!(obj instanceof ConnectMessage)) return false;
	ConnectMessage that = (ConnectMessage)obj;
	// Two messages are equal when their prefixes match and their inner mappers are equal; the
	// property map is not compared.
	if (!(prefix!=that.prefix || !inner.equals(that.inner)))
	    return true;
	else return false;
	}

    @Override
    public int hashCode() {
	// Addition binds tighter than XOR, so this is (inner hash + prefix*128) XOR the constant;
	// prefix 2 adds 256 before the XOR.
	return inner.hashCode() + (prefix << 7) ^ 0x33fb5c76;
	}

    @Override
    public ConfigNode getParent() {return inner;}
    @Override
    public boolean isResolved() {
	if (prefix!=99999 && !inner.isWildcard()) return false;
	else return true;
    }

    @Override
    public int level() {
        return inner.getPriority()+2;
    }

    @Override
    public TextAppender renderTo(TextAppender dest) {
	// The text is the inner form followed by [prefix], with @ before the closing bracket when
	// counted, e.g. inner[7@].
	inner.appendTo(dest).appendChar('[').appendInt(prefix);
	if (isCounted()) dest.appendChar('@');
	return dest.appendChar(']');
	}

    @Override
    protected XmlNode toXmlNode(HashMap map) {
	XmlNode node = new XmlNode("prefixstream", map);
	map.put("prefix", Integer.toString(prefix));
	inner.writeXml(this, node);
	return node;
	}

    public boolean isCounted() {
	return properties.containsKey(NodeMatcher.SYMMETRIC);}

    @Override
    public ConnectingStream createSession(SocketSystem s,
	ConnectOptions r, OctoBuffer x)
    {
	if (s.system.config.logEnabled)
	    Log.log("Connect: "+this, 15, "socksys");
	if (x==null) x=new OctoBuffer();
	// The prefix goes in front of whatever the caller already put in the buffer, so the peer reads
	// it first.
	x.prependShort(prefix);
	ConnectingStream stream = inner.createSession(s, r, x);
	stream.setPending(this);
	if (isCounted())
	    return new PrefixedRequest(stream, this);
	else return stream;
	}

    @Override
    public Listener createBase(SocketSystem knowingSystem)
    {
	if (knowingSystem.system.config.logEnabled)
	    Log.log("Listen: "+this, 15, "socksys");

	// A one-element array lets bind write back the prefix it actually assigns.
	int intprefix[] = new int[] {prefix};
	Acceptor out2 = new PrefixedAddressStream(
		this, knowingSystem, this, intprefix);
	PrefixDispatcher.bind(knowingSystem, inner, intprefix, out2);
	// a wildcard prefix gets its actual value once bound
	if (this.prefix==99999 && !inner.isWildcard())
	    out2.setEndpoint(new ConnectMessage(inner, intprefix[0], properties));
	return IpFilteredListener.wrapWithIpFilter(this, out2);
	}

	@Override
	public PersistentServer withProperties(TransformContext ctx)
	    {return withContext(ctx);}

    public final ComponentMapper inner;
    public final int prefix;
}
