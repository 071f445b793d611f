package prirono.util.xml;

/**
 * Marks an object that is written to and read back from XML.
 */
public interface XmlConvertible {
}
