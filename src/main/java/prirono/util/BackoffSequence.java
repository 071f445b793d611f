package prirono.util;

/**
 * A growing sequence of wait times used to back off after failures.
 */
public interface BackoffSequence {
    /** The last value handed out by {@link #getStartTime()}. */
    public long getTimeoutMillis();

    /** Advances the sequence and returns the next wait time. */
    public long getStartTime();

    /** Whether the sequence has reached its final value. */
    public boolean isExpired();

    /** Forgets the wait time last handed out. */
    public void resetTimeout();

    /** Starts the growth over, as after a period of success. */
    public void resetFailures();
}
