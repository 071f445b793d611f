package prirono.util.xml;

/**
 * Marks an XML element: a named node with attributes and child nodes.
 */
public interface XmlElement {
}
