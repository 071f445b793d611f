package prirono.util;

import prirono.util.xml.XmlNodeBase;

/**
 * Reads binary values that are written as text in XML attributes.
 */
public final class Codec {

    private Codec() {
    }

    /**
     * Decodes the base64 attribute of the node.
     * @throws ContextException if the attribute is missing or not base64
     */
    public static byte[] readBytes(XmlNodeBase node, String attribute) throws ContextException {
        return AttributeParser.requireBase64(node, attribute);
    }
}
