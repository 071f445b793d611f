package prirono;

import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.xml.XmlResolver;

/**
 * A boolean address property, such as DEBUG. It applies to nodes of one kind (any kind when none
 * is given); an attribute that is left out reads as the default, when there is one.
 */
public class SocketFilter extends NodeMatcher {
    private final Class nodeType;
    private final Boolean defaultValue;

    SocketFilter(String name, int flags, Class nodeType) {
        this(name, flags, nodeType, null);
    }

    SocketFilter(String name, int flags, Class nodeType, Boolean defaultValue) {
        super(name, flags);
        this.nodeType = nodeType;
        this.defaultValue = defaultValue;
    }

    @Override
    public Object readString(XmlResolver tag) throws ContextException {
        if (defaultValue != null)
            return Boolean.valueOf(AttributeParser.parseBooleanAttribute(tag, name, defaultValue.booleanValue()));
        return Boolean.valueOf(AttributeParser.parseBoolean(AttributeParser.requireAttribute(tag, name)));
    }

    @Override
    public boolean accepts(ConfigNode node) {
        return nodeType == null || nodeType.isInstance(node);
    }

    @Override
    public boolean isValidValue(Object value) {
        return value instanceof Boolean;
    }
}
