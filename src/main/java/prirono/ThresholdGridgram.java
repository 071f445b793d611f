package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * Gridgram extended with an explicit threshold counter.
 */
public final class ThresholdGridgram extends GridgramWrapper {

	/**
	 * Creates a new ThresholdGridgram with the given threshold around the input.
	 * @param newThreshold the new counter
	 * @param input the input parameter
	 * @param attrs the attributes to use
	 */
	ThresholdGridgram(final int newThreshold, final AbstractMessage input, final MapCollection attrs) {
		// Only the low 16 bits of the threshold are kept, e.g. 0x10005 becomes 5.
		super(newThreshold & 0xffff, input, attrs);
	}

	/**
	 * Creates a new ThresholdGridgram with the given threshold around the input;
	 * @param newThreshold the new counter
	 * @param input the input parameter
	 */
	public ThresholdGridgram(final int newThreshold, final AbstractMessage input) {
		this(newThreshold, input, null);
	}

	public TextAppender renderTo(final TextAppender sb) {
		// Renders as the inner text followed by "[<threshold]".
		inner.renderTo(sb);
		return sb
				.appendChar('[')
				.appendChar('<')
				.appendInt(threshold)
				.appendChar(']');
	}

	@Override
	protected XmlNode toXml(final HashMap map) {
		CircularList children = new CircularList();
		// A threshold of 0xfffd is left out of the XML.
		if (threshold != 0xfffd) {
			map.put("threshold", Integer.toString(threshold));
		}
		// An inlinable UDP endpoint adds its fields to this node's map instead of becoming a child
		// node.
		if (inner instanceof UdpEndpoint
				&& canInline(inner)) {
			((UdpEndpoint) inner).fillMap(map);
		} else {
			children.add(inner.toXmlNode());
		}
		return new XmlNode("gridgram", map, children);
	}

	@Override
	public int overhead() {
		// Adds 7 bytes for the wrapper on top of the inner message length.
		return 7 + inner.overhead();
	}

	@Override
	public int getPriority() {
		return inner.getPriority();
	}
}
