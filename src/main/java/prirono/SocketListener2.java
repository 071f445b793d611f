package prirono;

import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

/**
 * Receives the packets read from a channel. The flag tells whether the receiver must initialise
 * the buffer it is given; the buffer may be kept for reuse. Returns whether more was consumed.
 */
public interface SocketListener2 {
    boolean onPacket(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) throws ContextException;
}
