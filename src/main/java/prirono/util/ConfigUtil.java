package prirono.util;

import prirono.util.xml.XmlNodeBase;

/**
 * Reads settings from configuration nodes.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * The integer attribute of the node, or def if the node is null or the attribute is missing;
     * a malformed value is logged and def is used.
     */
    public static int getInt(XmlNodeBase config, String key, int def) {
        return AttributeParser.getIntAttribute(config, key, def);
    }
}
