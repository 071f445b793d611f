package prirono.util;

/**
 * A backoff sequence that can be reset to its start, as a retry timer needs.
 */
public interface DelaySequence extends BackoffSequence {
    /** Resets the sequence to its start. */
    public void reset();
}
