/*
 * Parameter matcher for integers: readString requires an int under this parameter's name from the
 * XML source and boxes it, and only Integer objects count as valid values.
 */
package prirono;

/**
 * Represents the Int parameter type.
 */
public final class IntParameter extends NodeMatcher
{
    IntParameter(String key, int flags)
    {
        super(key, flags);
    }

    @Override
    public Object readString(prirono.util.xml.XmlResolver source) throws prirono.util.ContextException
    {
        return new Integer(prirono.util.AttributeParser.requireInt(source, this.name));
    }

    @Override
    public boolean isValidValue(Object o)
    {
        return o instanceof Integer;
    }
}
