package prirono.util;

/**
 * Thrown when the data read from a stream is short or malformed.
 */
public class StreamException extends Exception {

    public StreamException(String message) {
        super(message);
    }
}
