/*
 * Describes one attribute of a node, taking its location from the node and its name from the
 * node's description plus the attribute name.
 */
package prirono.util.xml;

import prirono.util.Described;
import prirono.util.FileRef;

public class AttributeLocation implements Described {

	final XmlNodeBase node;

	private final String attributeName;

	AttributeLocation(XmlNodeBase node, String attributeName) {
		this.node = node;
		this.attributeName = attributeName;
	}

	public FileRef getDescriptor() {
		return node.getDescriptor();
	}

	public String getName() {
		return XmlNodeBase.describeFor(node, attributeName);
	}
}
