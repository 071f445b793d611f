package prirono;

import prirono.util.OctoBuffer;

/**
 * Receives each connection a listener accepts, with the bytes already read from it (or null).
 */
public interface PacketHandler {
    void handle(OctoBuffer data, ConnectionContext2 socket);
}
