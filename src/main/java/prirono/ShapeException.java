package prirono;

import prirono.util.ContextException;

/**
 * This is a context exception thrown by a packet delimiter when
 * the stream carries a text message in place of a packet.
 *
 */
public final class ShapeException extends ContextException {
    /**
     * The delimiter that found the text message.
     */
    final PacketDelimiter owner;
    public ShapeException(PacketDelimiter owner, String text) {
        super(text);
        this.owner = owner;
    }
}
