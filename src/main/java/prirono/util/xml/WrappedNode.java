package prirono.util.xml;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.IIterator;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.IndexedCollection;
import prirono.collections.util.MapCollection;
import prirono.util.FileRef;

/**
 * A view wrapping another XmlNodeBase; its children are wrapped as well.
 */
final public class WrappedNode extends XmlNodeBase {

	private XmlNodeBase wrapped;

	private CircularArrayList wrappedChildren;

	/** Return the attributes. Returns wrapped.getAttributes() */
	public MapCollection getAttributes() {
		return wrapped.getAttributes();
	}

	/** Return an iterator over the attributes. */
	public IMapIterator attributeIterator() {
		return wrapped.attributeIterator();
	}

	/**
	 * Return the node name, counting a possible namespace in the name.
	 */
	public String getName3() {
		return wrapped.getName3();
	}

	/** returns wrapped.resetState(recursive) */
	public void resetState(boolean recursive) {
		wrapped.resetState(recursive);
	}

	/** returns wrapped.resolveEntityOrDefault(name, def). */
	public String resolveEntityOrDefault(String name, String def) {
		return wrapped.resolveEntityOrDefault(name, def);
	}

	/** returns wrapped.isKnownEntity(name) */
	public boolean isKnownEntity(String name) {
		return wrapped.isKnownEntity(name);
	}

	/** returns wrapped.getDescriptor() */
	public FileRef getDescriptor() {
		return wrapped.getDescriptor();
	}

	/**
	 * Return any included text; returns wrapped.getText()
	 */
	public String getText() {
		return wrapped.getText();
	}

	/**
	 * Return the children of the wrapped node, each wrapped in turn. The list
	 * is built on first use.
	 */
	public IndexedCollection getChildren() {
		// The wrapped children list is built once and kept, so later changes to the wrapped node's
		// children are not seen through this view.
		if (wrappedChildren == null) {
			IndexedCollection children = wrapped.getChildren();
			CircularArrayList list = new CircularArrayList(children.size());
			for (IIterator it = children.iterator(); it.hasNext();) {
				list.add(wrapNode((XmlNodeBase) it.next()));
			}
			wrappedChildren = list;
		}
		return wrappedChildren;
	}

	WrappedNode(XmlNodeBase wrapped) {
		this.wrapped = wrapped;
	}

	static XmlNodeBase wrapNode(XmlNodeBase node) {
		// Only XmlNode instances are wrapped; any other node, including one that is already a
		// view, is returned as it is.
		if (!(node instanceof XmlNode))
			return node;
		else
			return new WrappedNode(node);
	}
}
