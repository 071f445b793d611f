package prirono.util.xml;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Collection;
import prirono.collections.util.Comparator;
import prirono.collections.util.Comparators;
import prirono.collections.util.IIterator;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.IndexedCollection;
import prirono.collections.util.ListCollection;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapWriter;
import prirono.util.ArrayUtil;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.Described;
import prirono.util.FileRef;
import prirono.util.Renderable;
import prirono.util.StringUtil;
import prirono.util.TextAppender;
import prirono.util.Utf8Builder;
import prirono.util.OctoBuffer;

/**
 * An element or other part of an XML tree.
 */
public abstract class XmlNodeBase implements XmlResolver, Described, Renderable, AttributeSource {

	/**
	 * Get a view on this node: a raw XmlNode is wrapped in a WrappedNode
	 * (whose children are wrapped as well); other nodes are returned as they
	 * are.
	 */
	final public XmlNodeBase asView() {
		return WrappedNode.wrapNode(this);
	}

	/**
	 * Get the full name of this node, possibly including a namespace prefix.
	 * For pcdata nodes, this is "<pcdata>".
	 */
	public abstract String getName3();

	public abstract String getText();

	/**
	 * Return a <code>MapCollection</code> of attributes.
	 */
	public abstract MapCollection getAttributes();

	/** Return the child nodes. */
	public abstract IndexedCollection getChildren();

	/**
	 * Reset state for a node and its children, if they should implement such
	 * stuff. The default implementation does nothing.
	 */
	public void resetState(boolean recursive) {
	}

	/**
	 * Return the number of children.
	 */
	final public int childCount() {
		return getChildren().size();
	}

	/**
	 * Assert that the node has the required name.
	 * 
	 * @param name
	 *                the name to check.
	 */
	final public void checkName(String name) throws ContextException {
		// The identity test is only a shortcut; equals still matches names that are not interned.
		if (name != getName3() && !name.equals(getName3()))
			throw new ContextException(this, "This should be a <"
					+ name + "> node");

		// A successful name check resets this node's state without recursing into children.
		resetState(false);
	}

	/** Retrieve the children with a given name. */
	final public ListCollection getChildrenNamed(String name) {
		if (name == null)
			return new CircularArrayList(getChildren());

		// Node names are compared by identity below, so the argument is interned first.
		name = name.intern();
		ListCollection children = new CircularArrayList(4);
		for (IIterator it = getChildren().iterator(); it.hasNext();) {
			XmlNodeBase node = (XmlNodeBase) it.next();
			if (node.getName3() == name)
				children.add(node);
		}

		return children;
	}

	/** Return if this node has a child with a given name. */
	public final boolean hasChild(String name) {
		if (name != null)
			name = name.intern();
		for (IIterator it = getChildren().iterator(); it.hasNext();) {
			// The name is compared by identity, so it is interned above.
			if (((XmlNodeBase) it.next()).getName3() == name)
				return true;
		}
		return false;
	}

	/**
	 * Find the first direct descendant with the name argument as node name, or
	 * return the second node argument if no such found. If the first argument
	 * is null, the second argument is returned.
	 */
	final public XmlNodeBase findChild(String name, XmlNodeBase node) {
		if (name == null)
			return node;
		name = name.intern();
		for (IIterator it = getChildren().iterator(); it.hasNext();) {
			XmlNodeBase tmp = (XmlNodeBase) it.next();
			if (tmp.getName3() == name)
				return tmp;
		}
		return node;
	}

	/** Get the first child with a given name or throw an exception. */
	final public XmlNodeBase requireChild(String name)
			throws ContextException {
		XmlNodeBase res = findChild(name, null);
		if (res != null)
			return res;
		throw new ContextException(this,
				"This element should have a child with name " + name);
	}

	/**
	 * Require exactly one child of a given name or throw an new
	 * ContextException().
	 */
	final public XmlNodeBase requireSingleChild(String name)
			throws ContextException {
		Collection children = getChildrenNamed(name);
		if (children.size() != 1)
			throw new ContextException(this,
					"This element should have exactly one child with name "
							+ name + "; not " + children.size());
		return (XmlNodeBase) children.getFirstKey();
	}

	/**
	 * Get an optional single child of a given name or the required default
	 * value. Throws a ContextException() is more than one child exists with the
	 * given name.
	 */
	final public XmlNodeBase optionalChild(String name, XmlNodeBase ifUndefined)
			throws ContextException {
		Collection para = getChildrenNamed(name);
		if (para.size() == 0)
			return ifUndefined;
		else if (para.size() > 1)
			throw new ContextException(this,
					"This element should have at most one child with name "
							+ name);

		return (XmlNodeBase) para.getFirstKey();
	}

	/** The value of an attribute, or null if it is not defined. */
	public Object get(Object name) {
		return getAttributes().get(name);
	}

	/** Sets an attribute and returns its previous value, or null. */
	public Object put(Object name, Object value) {
		return ((MapWriter) getAttributes()).put(name, value);
	}

	/** Same as {@link #requireChild(String)}. */
	final public XmlNodeBase child(String name) throws ContextException {
		return requireChild(name);
	}

	/** Same as {@link #requireChild(String)}. */
	final public XmlNodeBase getRequiredChild(String name) throws ContextException {
		return requireChild(name);
	}

	/** Same as {@link #findChild(String, XmlNodeBase)}. */
	final public XmlNodeBase getChild(String name, XmlNodeBase ifUndefined) {
		return findChild(name, ifUndefined);
	}

	/** Same as {@link #checkName(String)}. */
	final public void expectName(String name) throws ContextException {
		checkName(name);
	}

	/** The attribute, or a ContextException if it is not defined. */
	final public String getAttribute(String name) throws ContextException {
		return resolveEntity(name);
	}

	/** The attribute, or deflt if it is not defined. */
	final public String getAttribute(String name, String deflt) {
		return resolveEntityOrDefault(name, deflt);
	}

	/** The attribute, or deflt if it is not defined. */
	final public String getString(String name, String deflt) {
		return resolveEntityOrDefault(name, deflt);
	}

	/** Whether the attribute is defined. */
	final public boolean hasAttribute(String name) {
		return isKnownEntity(name);
	}

	final public XmlNodeBase getOnlyChild() throws ContextException {
		if (getChildren().size() != 1)
			throw new ContextException(this,
					"This element should have exactly one child");
		return (XmlNodeBase) getChildren().getFirstKey();
	}

	/**
	 * Resolve an entity, insisting that it is present. Throws a
	 * ContextException with message if not present.
	 */
	public final String resolveEntity(String name) throws ContextException {
		String attrib = resolveEntityOrDefault(name, null);
		if (attrib == null)
			throw new ContextException(this,
					"A '" + name + "' attribute is required here");
		return attrib;
	}

	/**
	 * Get an iterator over the children. The default implementation returns
	 * getChildren().iterator()
	 */
	public IIterator childIterator() {
		return getChildren().iterator();
	}

	public IMapIterator attributeIterator() {
		return getAttributes().mapIterator();
	}

	/**
	 * Returns the node name, with possible attributes. The string includes
	 * the location, if known.
	 */
	final public String getName() {
		return describeAt(null);
	}

	/**
	 * Get the location for an attribute with a given name or just for the
	 * context for a null argument.
	 */
	final public Described getNode(final String attributeName) {
		if (attributeName == null)
			return this;
		else
			return new AttributeLocation(this, attributeName);
	}

	private String describeAt(String attName) {
		FileRef ref = getDescriptor();
		CharArrayBuilder bld = new CharArrayBuilder();

		String text = getText();
		// Attributes appear in the description only when there is no real source location to point
		// to.
		if (text == null)
			writeStartTagTo(bld, (ref == null || ref == XmlParser.unspecifiedSource));
		else
			bld.appendText(StringUtil.quote(text));

		if (attName != null) {
			bld.appendText(" attribute '");
			bld.appendText(attName);
			bld.appendChar2('\'');
		}
		if (ref != null)
			bld.appendText(" at ").appendLocation(ref);
		return bld.toString();
	}

	final public TextAppender writeIndentedTo(int spaces, TextAppender out) {
		// The spaces argument is passed on as formatter flags, not as a count of spaces.
		new XmlFormatter(out, spaces).write(this);
		return out;
	}

	final public String formatIndented(int spaces) {
		CharArrayBuilder tmp = new CharArrayBuilder();
		writeIndentedTo(spaces, tmp);
		tmp.trim();
		return tmp.toString();
	}

	/** Append this node (and its children) to the buffer as UTF-8 text. */
	final public void writeTo(OctoBuffer out) {
		renderTo(new Utf8Builder(out));
	}

	/** Render this node (and its children) to a TextAppender. */
	final public TextAppender renderTo(TextAppender out) {
		new XmlFormatter(out).write(this);
		return out;
	}

	/**
	 * Convert XML tree to a string. The string includes newlines, spaces and
	 * indentation for clarity.
	 */
	final public String toString() {
		CharArrayBuilder tmp = new CharArrayBuilder();
		renderTo(tmp);
		tmp.trim();
		return tmp.toString();
	}

	final public TextAppender writePrettyTo(TextAppender out) {
		// 195 is 0x80|0x40|0x02|0x01: unsorted attributes, unquoted token values, no indentation
		// and short end tags.
		new XmlFormatter(out,195).write(this);
		return out;
	}

	final public void writeEventsTo(OctoBuffer octoBuffer) {
		writePrettyTo(new Utf8Builder(octoBuffer));
	}

	final public String toXmlString() {
		return writePrettyTo(new CharArrayBuilder()).toString();
	}

	final public String toPrettyString() {
		// Flag 0x10 turns on collapsing of repeated children.
		return formatIndented(16);
	}

	final public TextAppender writeStartTagTo(TextAppender out,
			boolean addAttribs) {
		out.appendChar('<').appendText(getName3());

		if (addAttribs) {
			MapCollection attr = getAttributes();
			String ka[] = new String[attr.size()];
			attr.keys(ka);
			ArrayUtil.sortWithComparator(Comparators.CASE_INSENSITIVE_ORDER, ka);
			for (int i=0;i<ka.length;i++) {
				out.appendChar(' ');
				out.appendText(ka[i]);
				out.appendChar('=');
				XmlUtil.writeAttributeValue(
						out,(String)attr.get(ka[i]),
						false,null);
			}
		}
		// A node without children is closed as "/>", so the description shows that it is empty.
		if (getChildren().isEmpty())
			out.appendChar('/');
		out.appendChar('>');
		return out;
	}

	static String describeFor(XmlNodeBase xmlNodeBase, String name) {
		return xmlNodeBase.describeAt(name);
	}

	/**
	 * Orders whole subtrees: by name, then text, then attribute and child counts, then attribute
	 * contents, then children, recursively.
	 */
	final public static Comparator nodeOrder = new NodeComparator();
}
