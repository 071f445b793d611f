package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.xml.XmlNode;

/**
 * A gridgram address: a datagram address wrapped with a threshold. Listening and connecting go to
 * the wrapped address.
 */
public abstract class GridgramWrapper extends AbstractMessage {

	/**
	 * The threshold, 16 bits.
	 */
	protected final int threshold;

	/**
	 * The wrapped address.
	 */
	protected final AbstractMessage inner;

	protected GridgramWrapper(int threshold, AbstractMessage inner, MapCollection attributes) {
		super(attributes);
		this.threshold = threshold;
		this.inner = inner;
	}

	/**
	 * @return true if the wrapped address has no properties of its own, so its fields can be
	 *         written into this node
	 */
	protected static boolean canInline(AbstractMessage inner) {
		return inner.properties.size() == 0;
	}

	/**
	 * The bytes a datagram to this address takes beyond its payload.
	 */
	public abstract int overhead();

	protected abstract XmlNode toXml(HashMap attributes);

	protected final XmlNode fromMap(HashMap attributes) {
		return toXml(attributes);
	}

	public SocksChannelBase create(SocketSystem system) {
		return inner.create(system);
	}

	public SocketCallback createAction(SocketSystem system, ConnectOptions options) {
		return inner.createAction(system, options);
	}

	public AbstractMessage rebase(TransformContext context) {
		AbstractMessage rebased = inner.rebase(context);
		if (rebased == inner) return this;
		return new ThresholdGridgram(threshold, rebased, properties);
	}

	protected boolean isEquivalent(SocketSystem system, AbstractMessage other) {
		if (!(other instanceof GridgramWrapper)) return false;
		GridgramWrapper g = (GridgramWrapper) other;
		return g.threshold == threshold && inner.isEquivalent(system, g.inner);
	}

	public ConfigNode getParent() {
		return inner;
	}

	public int getKind() {
		return inner.getKind();
	}

	protected boolean isValidValue(Object other) {
		if (other == null || other.getClass() != getClass()) return false;
		GridgramWrapper g = (GridgramWrapper) other;
		return g.threshold == threshold && inner.equals(g.inner);
	}

	public int hashCode() {
		return inner.hashCode() * 31 + threshold;
	}

	public ConfigNode withParameter(TransformContext context) {
		return this;
	}
}
