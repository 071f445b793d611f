package prirono.util;

/**
 * Parses one integer setting, such as an element of a list of flow control parameters. The
 * value must fit in an int and is read as {@link AttributeParser#parseInt(String)} reads it.
 */
public final class RangedIntParser implements Parser {

    public RangedIntParser() {
    }

    /** @return the value as an Integer */
    public Object parse(String input) throws ContextException {
        if (input == null) throw new ContextException("Missing integer");
        return Integer.valueOf(AttributeParser.parseInt(input.trim()));
    }
}
