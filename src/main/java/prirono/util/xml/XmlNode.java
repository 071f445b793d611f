package prirono.util.xml;

import prirono.Assert;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.CircularList;
import prirono.collections.util.Collection;
import prirono.collections.util.ElementIterator;
import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.IndexedCollection;
import prirono.collections.util.ListCollection;
import prirono.collections.util.MMapIterator;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MutableMapCollection;
import prirono.util.CompositeFileRef;
import prirono.util.ContextException;
import prirono.util.Described;
import prirono.util.FileRef;

/**
 * This class represents a non-leaf XmlNode. It has a list of children which
 * might be any XmlNodeBase instance.
 *
 * @see XmlNodeBase
 * @see TextNode
 */
public class XmlNode extends XmlNodeBase implements Described, XmlResolver, XmlElement {

    /**
     * Interned, so names may be compared by identity.
     */
    private String name;
    private MutableMapCollection attributes;
    private ListCollection children;
    private FileRef value;

    /**
     * Creates a new XmlNode with only a name.
     *
     * @param name
     */
    public XmlNode(String name) {
        this(name, null, null, null);
    }

    /**
     * Creates a new XmlNode with attributes and children, but no descriptor.
     *
     * @param name the name of the XmlNode.
     * @param attributes a Map Collection of attributes for the node.
     *               The Map Collection will <b>not</b> be copied, and the same
     *               reference will be used internally.
     * @param children a Collection of children for the node.
     *               The Collection will <b>not</b> be copied, and the same
     *               reference will be used internally.
     */
    public XmlNode(
        String name,
        MutableMapCollection attributes,
        ListCollection children) {
        this(name, attributes, children, null);
    }

    /**
     * Creates a new XmlNode with attributes, but no children nor a descriptor.
     *
     * @param name the name of the XmlNode.
     * @param attributes a Map Collection of attributes for the node.
     *               The Map Collection will <b>not</b> be copied, and the same
     *               reference will be used internally.
     */
    public XmlNode(String name, MutableMapCollection attributes) {
        this(name, attributes, null, null);
    }

    /**
     * Creates a new XmlNode with attributes and a descriptor, but no children.
     *
     * @param name the name of the XmlNode.
     * @param attributes a Map Collection of attributes for the node.
     *               The Map Collection will <b>not</b> be copied, and the same
     *               reference will be used internally.
     * @param f descriptors to be added to the node.
     */
    public XmlNode(String name, MutableMapCollection attributes, FileRef f) {
        this(name, attributes, null, f);
    }

    /**
     * Creates a new XmlNode with attributes, children, and a descriptor.
     *
     * @param name the name of the XmlNode.
     * @param attributes a Map Collection of attributes for the node.
     *               The Map Collection will <b>not</b> be copied, and the same
     *               reference will be used internally.
     * @param children a Collection of children for the node.
     *               The Collection will <b>not</b> be copied, and the same
     *               reference will be used internally.
     * @param descriptor descriptors for the node.
     */
    public XmlNode(
        String name,
        MutableMapCollection attributes,
        ListCollection children,
        Described descriptor) {

        // Supplied collections are used as given; later outside changes show up in this node.
        this.children = (children==null)?new CircularList():children;

        this.attributes = (attributes == null ? new HashMap(4) : attributes);

        // A null name throws here before any later check runs.
        this.name = name.intern();
        value = (descriptor == null ? null : descriptor.getDescriptor());

        // Names starting with "<" are kept for subclasses; only a plain XmlNode is checked.
        if (name.startsWith("<") && this.getClass() == XmlNode.class) {
            Assert.verify(false, "An ordinary XML node cannot have the name "+ name + ":\n" + descriptor);
        }
    }

    /**
     * Returns the name of the XmlNode.
     *
     * @return the name of the XmlNode.
     */
    @Override
    public final String getName3() {
        return name;
    }

    /**
     * Sets the name of the node.
     *
     * @param name the new name of the node
     * @return <code>this</code> node.
     */
    public final XmlNode setName(String name) {
        this.name = name.intern();
        return this;
    }

    /**
     * Returns the attribute Collection.
     *
     * @return the attribute Collection.
     */
    public final MutableMapCollection getAttributes2() {
        return attributes;
    }

    /**
     * Returns an attribute iterator.
     *
     * @return an attribute iterator.
     */
    public final MMapIterator attributeIterator2() {
        return attributes.iterator();
    }

    /**
     * Returns true if the attribute is defined for the Node.
     *
     * @param name the name of the attribute.
     * @return true if the attribute is defined for this node.
     */
    public final boolean isKnownEntity(String name) {
        // An attribute stored with a null value counts as not defined.
        if (attributes.get(name) != null) {
            return true;
        }
        return false;
    }

    /**
     * Removes an attribute from the XmlNode and returns the value of the
     * removed attribute. Returns <code>null</code> if there was no attribute
     * with the name given.
     *
     * @param name the name of the attribute to remove.
     * @return the value of the removed attribute or <code>null</code> if there
     *             was no such attribute to begin with.
     */
    final public String removeAttribute(String name) {
        return (String) attributes.remove(name);
    }

    /**
     * Sets an attributes name and value and returns the
     * XmlNode.
     *
     * @param name the name of the attribute.
     * @param value the value of the attribute.
     * @return <code>this</code> node.
     */
    public final XmlNode setAttribute(String name, String value) {
        Assert.notNull(name);
        Assert.notNull(value);
        attributes.put(name, value);
        return this;
    }

    /**
     * Adds the attributes from a Map Collection and returns <code>this</code> node.
     * An attribute already present is replaced by the value found in the
     * source Collection.
     *
     * @param attributes the attributes to add to the node.
     * @return <code>this</code> node.
     */
    public final XmlNode putAllAttributes(MapCollection attributes) {
        this.attributes.putAll(attributes);
        return this;
    }

    /**
     * Checks the XmlNode for a given attribute name and then returns
     * the given attribute or returns a default value.
     *
     * @param name the name of the attribute.
     * @param defaultValue the default value to return if the attribute does not
     *               exist.
     * @return either the value of the attribute or the <code>defaultValue</code> if
     *               the attribute is not defined
     */
    public final String resolveEntityOrDefault(String name, String defaultValue) {
        Object value = attributes.get(name);
        // Values that are not strings fall back to the default just as missing ones do.
        return (value instanceof String)?(String)value:defaultValue;
    }

    /**
     * Gets the list of children.
     *
     * @return the list of children.
     */
    public final ListCollection getChildList() {
        return children;
    }

    /**
     * Returns the number of children.
     */
    public final int getChildCount() {
        return children.size();
    }

    /**
     * Returns an ElementIterator over the children.
     *
     * @return an Iterator over the node's children.
     */
    public final ElementIterator getChildTree() {
        return children.elementIterator();
    }

    /**
     * Adds all children in the Collection to the List Collection and
     * returns <code>this</code> node.
     *
     * @param children the Collection of children to add.
     * @return <code>this</code> node.
     */
    public final XmlNode addAllChildren(Collection children) {
        this.children.addAll(children);
        return this;
    }

    /**
     * Adds a child and returns <code>this</code> node.
     *
     * @param child the child to add.
     * @return <code>this</code> node.
     * @see #findChild
     * @see #requireChild
     */
    public final XmlNode addChild(XmlNodeBase child) {
        if (child == null)
            Assert.check(false,"prirono.util.xml.XmlNode.java(XmlNode.java:281)");
        children.add(child);
        return this;
    }

    /**
     * Copies a node and optionally it descendants.
     * <i>Note:</i>, this might return a TextNode and not a XmlNode.
     *
     * @param source a XmlNode to copy
     * @param deep if set to <code>false</code> only the name, content and
     *                   attributes will be copied and a new children Collection will
     *                   be added to the copied XmlNode. If <code>true</code> the
     *                   entire subtree is copied (except the descriptors if <code>
     *                   d</code> is set to <code>false</code>).
     * @param f a base descriptor to use in the copy.
     * @param d if set to <code>true</code> descriptors will be copied otherwise
     *               only the primary descriptor will be added.
     * @return a copy of the <code>source</code>.
     */
    public static XmlNode copyTree(XmlNodeBase source, boolean deep, FileRef f, boolean d){
        // A deep copy recurses through every child, so very deep trees use a matching depth of
        // call stack.
        if (source==null)
            return null;
        CircularArrayList newChildren;
        XmlNodeBase child;
        if (deep){
            Collection children = source.getChildren();
            newChildren= new CircularArrayList(children.size());
            IIterator c = children.iterator();
            while(c.hasNext()){
                child = (XmlNodeBase)c.next();
                newChildren.add(copyTree(child,true,f,d));
            }
        }
        else{
            // A shallow copy gets a new list that still holds the same child objects.
            newChildren=new CircularArrayList(source.getChildren());
        }
        String text = source.getText();
        // With d false only f is kept; with f also null the copy has no descriptor.
        FileRef g = CompositeFileRef.join(f,d?source.getDescriptor():null);
        // Nodes with text become TextNodes and keep no name or attributes.
        if (text==null)
            return new XmlNode(source.getName3(),new HashMap(source.getAttributes()),newChildren,g);
        else
            return new TextNode(g,text);
    }

    /**
     * Copies a node and optionally it descendants.
     * <i>Note:</i>, this might return a TextNode and not a XmlNode.
     *
     * @param source a XmlNode to copy
     * @param deep if set to <code>false</code> only the name, content and
     *                   attributes will be copied and a new children Collection will
     *                   be added to the copied XmlNode. If <code>true</code> the
     *                   entire subtree is copied and will have the same descriptors.
     * @return a copy of the <code>source</code>.
     */
    public static XmlNode copyTree(XmlNodeBase source, boolean deep){
        return copyTree(source, deep, null, true);
    }

    public final FileRef getDescriptor(){
        return value;
    }

    public final XmlNode findChildNode(String tag, XmlNode defaultNode) {
        // The cast fails if the matching child is not an XmlNode, such as a TextNode.
        return (XmlNode)super.findChild(tag,defaultNode);
    }


    public final XmlNode getChild(String tag) throws ContextException {
        return (XmlNode) super.requireChild(tag);
    }

    @Override
    public String getText() {
        // A non-leaf node has no text, and copyTree relies on this null to keep it an XmlNode.
        return null;
    }

    @Override
    public IndexedCollection getChildren() {
        return getChildList();
    }


    @Override
    public IIterator childIterator() {
        return getChildTree();
    }

    @Override
    public MapCollection getAttributes() {
        return getAttributes2();
    }

    @Override
    public IMapIterator attributeIterator() {
        return attributeIterator2();
    }
}
