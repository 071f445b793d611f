package prirono.util;

import prirono.util.xml.XmlNode;

/**
 * Reads required values from XML nodes.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * The integer attribute of the node.
     * @throws ContextException if the attribute is missing or not an integer
     */
    public static int getInt(XmlNode node, String key) throws ContextException {
        return AttributeParser.requireInt(node, key);
    }
}
