package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A stream address whose connections are shaped: the inner address connects, and the stream is
 * then wrapped so that its traffic keeps to the shaping configuration.
 */
public final class ShapedNode extends ComponentMapper {

    /** How the streams are shaped. */
    final ShapingConfig shaper;

    /** The address that connects. */
    final ComponentMapper inner;

    ShapedNode(ShapingConfig shaper, ComponentMapper inner) {
        this(shaper, inner, null);
    }

    private ShapedNode(ShapingConfig shaper, ComponentMapper inner, MapCollection properties) {
        super(properties);
        this.shaper = shaper;
        this.inner = inner;
    }

    /**
     * Listens unshaped on the inner address.
     */
    @Override
    public Listener createBase(SocketSystem system) {
        return inner.createBase(system);
    }

    /**
     * Connects the inner address; once it has connected, the shaped stream is attached.
     */
    @Override
    public ConnectingStream createSession(SocketSystem system, ConnectOptions options, OctoBuffer payload) {
        final ConnectingStream base = inner.createSession(system, options, payload);
        final ConnectingStream shaped = new ConnectingStream(system, this);
        base.whenDone(new ConnectionStarter(this, base, shaped));
        return shaped;
    }

    @Override
    public ComponentMapper withProperties(TransformContext context) {
        final ComponentMapper newInner = inner.withProperties(context);
        final MapCollection props = context.computeMap(this);
        if (newInner == inner && props == properties) return this;
        return new ShapedNode(shaper, newInner, props);
    }

    @Override
    public ConfigNode getParent() {
        return inner;
    }

    /**
     * Shaping changes the rate, not the route: ranks as the inner address.
     */
    @Override
    public int getPriority() {
        return inner.getPriority();
    }

    @Override
    public int getKind() {
        return inner.getKind();
    }

    @Override
    protected boolean isValidValue(Object o) {
        if (!(o instanceof ShapedNode)) return false;
        final ShapedNode other = (ShapedNode) o;
        return shaper.equals(other.shaper) && inner.equals(other.inner);
    }

    @Override
    public int hashCode() {
        return inner.hashCode() ^ (shaper.hashCode() * 31) ^ 0x5a3c;
    }

    @Override
    public ConfigNode withParameter(TransformContext context) {
        return withProperties(context);
    }

    @Override
    protected XmlNode fromMap(HashMap map) {
        shaper.writeProperties(map);
        final CircularList children = new CircularList();
        children.add(inner.toXmlNode());
        return new XmlNode("shaped", map, children);
    }

    public TextAppender renderTo(TextAppender target) {
        return target.appendText("shaped(").appendText(inner.toString()).appendChar(')');
    }
}
