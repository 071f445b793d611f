package prirono.util.xml;

/**
 * An object that can give an XML node for itself.
 */
public interface NodeProvider {
    /** Returns the node for this object. */
    public XmlNode toNode();
}
