/*
 * Turns one input string into a parsed object, signalling unparsable input with ContextException.
 */
package prirono.util;

public interface Parser {
    public Object parse(String input) throws ContextException;
}
