package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * A source of characters. When {@link #lenient} is set, decoding errors
 * yield a replacement character instead of an exception.
 */
public abstract class CharSource
{
    /**
     * Read by malformed: when set, errors give a replacement char instead of an exception.
     */
    public boolean lenient;

    abstract public char readChar() throws ContextException;
    abstract public boolean isAtEnd();
    /**
     * This default returns null, which callers must handle.
     */
    public CharSource setEncoding(final String encoding) throws UnsupportedEncodingException {
	return null;
    }

    public boolean isRaw() {
        return false;
    }

    /**
     * Returns U+FFFD when lenient; otherwise throws with the given message.
     */
    protected final char errorOrReplacement(final String message) throws ContextException {
        if (lenient) {
            return '\ufffd';
        }
        throw new ContextException(message);
    }

    protected final char errorOrPassthrough(final char replacement, final String message) throws ContextException {
        if (lenient) {
            return replacement;
        }
        throw new ContextException(message);
    }
}
