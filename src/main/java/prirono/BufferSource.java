package prirono;

import prirono.util.OctoBuffer;

/**
 * Supplies data to a connection: asked for a buffer whenever the connection can take more.
 */
public interface BufferSource {

    /**
     * @return the next buffer to send, or null if there is none now
     */
    OctoBuffer buffer();
}
