package prirono.util;

/**
 * Thrown when a text, such as a date, cannot be decoded.
 */
public class DecodeException extends ContextException {

    public DecodeException(String message) {
        super(message);
    }
}
