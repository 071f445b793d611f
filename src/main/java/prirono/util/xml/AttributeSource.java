package prirono.util.xml;

import prirono.collections.util.PropertyMap;

/**
 * A source of named attribute values that can be read and written as a property map, such as
 * an XML node.
 */
public interface AttributeSource extends PropertyMap {
}
