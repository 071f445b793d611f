package prirono;

import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;
import prirono.util.xml.XmlResolver;

/**
 * An address property whose value is an XML element: the child element of the same name.
 */
public final class XmlValueType extends NodeMatcher {
    XmlValueType(String name, int flags) {
        super(name, flags);
    }

    @Override
    public Object readString(XmlResolver tag) throws ContextException {
        if (!(tag instanceof XmlNodeBase))
            throw new ContextException(tag, name, "An element is needed for " + name);
        final XmlNodeBase child = ((XmlNodeBase) tag).findChild(name, null);
        if (child == null)
            throw new ContextException(tag, name, "Missing element " + name);
        return child;
    }

    @Override
    public boolean isValidValue(Object value) {
        return value instanceof XmlNodeBase;
    }
}
