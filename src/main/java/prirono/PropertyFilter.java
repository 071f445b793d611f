package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.collections.util.PropertyMap;
import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;

/**
 * Transform that adds properties read from one XML element to config nodes. The constructor notes
 * which NodeMatcher properties the element names. resolve marks the node being resolved and runs
 * withParameter, which calls back into computeMap, then rethrows any error computeMap recorded.
 * Each value is read from the element at most once and then cached.
 */
public final class PropertyFilter extends TransformContext {
	private final XmlNodeBase source;
	private ConfigNode current;
	private ContextException error;
	private static final NodeMatcher[] PROPERTIES = NodeMatcher.values();

	private int[] enabled2;

	private Object[] cache;

	PropertyFilter(XmlNodeBase source) {
		super(true);
		this.source = source;
		// enabled2[i] holds the property's flags when the element has its attribute, else 0, which
		// keeps that property off every node.
		this.enabled2 = new int[PROPERTIES.length];
		for (int i = 0; i < PROPERTIES.length; i++) {
			if (source.hasAttribute(PROPERTIES[i].name))
				enabled2[i] = PROPERTIES[i].flags;
		}
	}

	ConfigNode resolve(ConfigNode cfg) throws ContextException {
		current = cfg;
		ConfigNode res = cfg.withParameter(this);
		current = null;
		if (error != null) {
			ContextException t = error;
			error = null;
			throw t;
		}
		return res;
	}

	@Override
	public MapCollection computeMap(ConfigNode parent) {
		// A node already holding ROOT keeps its properties unchanged, and so does any node once an
		// error has been recorded.
		if (hasRoot(parent) || error != null)
			return parent.properties;
		HashMap ht = new HashMap(parent.properties);
		ht.put(NodeMatcher.ROOT, source);
		// Flag 8 is always set, 32 when defaultFlags returns it, and 0x10 only for the node passed
		// to resolve; a property applies when its enabled flags share a bit with these.
		int flags = 8 | defaultFlags(parent);
		if (parent == current)
			flags |= 0x10;

		try {
			for (int i = 0; i < PROPERTIES.length; i++) {
				if ((enabled2[i] & flags) != 0) {
					if (!PROPERTIES[i].accepts(parent)) {
						// Properties with flag 0x80 must apply, so a node that rejects one raises
						// an error; other rejected properties are skipped.
						if ((PROPERTIES[i].flags & 0x80) != 0)
							throw new ContextException(source,
									PROPERTIES[i].name,
									"This property does not apply to " + parent);
					} else {
						if (cache == null)
							cache = new Object[PROPERTIES.length];
						if (cache[i] == null)
							cache[i] = PROPERTIES[i].readString(source);
						ht.put(PROPERTIES[i], cache[i]);
					}
				}
			}
			return ht;
		} catch (ContextException t) {
			// The error is stored for resolve to throw, and the node keeps its original
			// properties.
			error = t;
			return parent.properties;
		}
	}

	private static int defaultFlags(ConfigNode parent) {
		ConfigNode base = parent.getParent();
		// A root node is judged by its first child; a root with no children gets 32.
		if (base == null) {
			ConfigNode[] children = parent.getChildNodes();
			if (children == null || children.length == 0)
				return 32;
			base = children[0];
		}
		return hasRoot(base) ? 0 : 32;
	}

	private static boolean hasRoot(ConfigNode parent) {
		Object u = parent.getProperty(NodeMatcher.ROOT);
		if (u != null)
			return true;
		return false;
	}

	@Override
	protected void applyTo(PropertyMap res, ConfigNode node) {
		throw new RuntimeException();
	}
}
