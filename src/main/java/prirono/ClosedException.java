package prirono;

import java.io.IOException;

/**
 * Thrown when a connection or clock can no longer be used because it is closing or gone bad.
 */
public class ClosedException extends IOException {

    private static final long serialVersionUID = 1L;

    public ClosedException() {
        super("closed");
    }
}
