package prirono.util.xml;

/**
 * An object that writes itself as an XML node.
 */
public interface XmlSerializable {
    /** Returns a new node describing this object. */
    public XmlNode toXmlNode();
}
