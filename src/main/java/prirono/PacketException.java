package prirono;

import prirono.util.ContextException;

/**
 * Thrown when a packet cannot be wrapped or unwrapped.
 */
public class PacketException extends ContextException {
    public PacketException(String message) {
        super(message);
    }
}
