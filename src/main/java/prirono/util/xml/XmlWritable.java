package prirono.util.xml;

/**
 * An object that writes its settings as an XML node.
 */
public interface XmlWritable {
    /** Returns a new node holding the settings. */
    public XmlNode toXml();
}
