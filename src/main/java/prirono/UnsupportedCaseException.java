package prirono;

/**
 * Thrown by a method for a case that its class does not support.
 */
public final class UnsupportedCaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedCaseException() {
        super("Unsupported case");
    }
}
