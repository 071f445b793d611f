package prirono;

/**
 * The log level a throwable that nobody caught is reported at: a thread stopped on purpose is
 * only noted, anything else is an error.
 */
public final class ErrorSeverity {

    private ErrorSeverity() {
    }

    /**
     * @return 15 (information) for a thread that was stopped or interrupted, 5 (error) otherwise
     */
    public static int levelOf(Throwable t) {
        if (t instanceof ThreadDeath || t instanceof InterruptedException) {
            return 15;
        }
        return 5;
    }
}
