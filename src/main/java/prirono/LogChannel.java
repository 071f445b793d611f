package prirono;

/**
 * A producer of log entries that stalled because the log sender's queue was full; the sender
 * releases the stalled channels once a batch has gone out.
 */
public interface LogChannel {
}
