package prirono.util;

import java.io.IOException;

public final  class ParseException extends ContextException {
    /**
     * Keeps the IOException in a field; getCause() stays null unless initCause is called.
     */
    public ParseException(Described _context, IOException _cause) {
        super(_context, "While parsing: " + _cause.getMessage());
        ioException = _cause;
    }
    /**
     * A parse error found in the data itself, with no IOException behind it.
     */
    public ParseException(String _message) {
        super(_message);
        ioException = null;
    }
    public final IOException ioException;
}
