package prirono;

/**
 * The receiver a message is handled for.
 */
public interface Recipient {
}
