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
    public final IOException ioException;
}
