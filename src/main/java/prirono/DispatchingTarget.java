package prirono;

import prirono.util.OctoBuffer;

/**
 * Takes over a socket that has been moved to another component, together with the data that was
 * read on it before the move.
 */
public interface DispatchingTarget {

    /**
     * Runs on the destination component.
     * @param data the data read before the move, or null
     * @param socket the moved socket
     */
    void deliver(OctoBuffer data, ConnectionContext2 socket);
}
