package prirono;

import prirono.util.OctoBuffer;

/**
 * Gets a buffer together with the connection it belongs to, once the work on it is done.
 */
public interface BufferHandler extends ExtendedContext {

    /**
     * @param buffer  the buffer, or null if the connection closed first
     * @param context the connection
     */
    void handle(OctoBuffer buffer, ConnectionContext2 context);
}
