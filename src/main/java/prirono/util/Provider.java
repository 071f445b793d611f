package prirono.util;

/**
 * Hands out a fresh delay sequence for each retry timer.
 */
public interface Provider {
    /** Returns a new sequence, reset to its start. */
    public DelaySequence getNode();
}
