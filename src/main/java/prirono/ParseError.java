package prirono;

import prirono.util.ContextException;

/**
 * Thrown when an HTTP header cannot be parsed.
 */
public class ParseError extends ContextException {
    public ParseError(String message) {
        super(message);
    }
}
