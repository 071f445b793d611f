package prirono;

import prirono.util.OctoBuffer;

/**
 * Handler given to the delegate of a BufferedWriteSocket that is moved to another component; it
 * passes the moved connection on to the handler the move was asked for.
 */
public final class ConnectionLimiter implements PacketHandler {

    final BufferedWriteSocket owner;
    private final PacketHandler next;

    ConnectionLimiter(BufferedWriteSocket owner, PacketHandler next) {
        this.owner = owner;
        this.next = next;
    }

    public void handle(OctoBuffer data, ConnectionContext2 moved) {
        this.next.handle(data, moved);
    }

    @Override
    public String toString() {
        return "move of " + this.owner + " --> " + this.next;
    }
}
