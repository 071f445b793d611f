package prirono;

/**
 * Marks the payload of a message.
 */
public interface Payload {
}
