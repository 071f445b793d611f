package prirono.util;

/** Parses a String of the form 
 * &lt;<em>key</em>&gt;<b>=</b>&lt;<em>value</em>&gt;
 * and returns a two element String[] array containing key and value.
 */
public final class KeyValueParser implements Parser {
    /** {@inheritDoc} */
    public Object parse(final String input) throws ContextException {
	int index;
	// Splits at the first '=', so later '=' chars stay in the value; e.g. "a=b=c" gives "a" and
	// "b=c".
	if ((index = input.indexOf("=")) == -1)
	    throw new ContextException("A '=' is exepcted in " + input);
	return new String[] { input.substring(0, index), input.substring(index + 1) };
    }
}
