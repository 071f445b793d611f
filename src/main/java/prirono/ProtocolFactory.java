package prirono;

/**
 * Marks a factory for the packet protocol spoken on listen addresses.
 */
public interface ProtocolFactory {
}
