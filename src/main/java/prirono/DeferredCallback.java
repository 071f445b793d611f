/*
 * Runs a stored packet handler later. It first hands the owning stream off to the socket it moved
 * to, then gives the held buffer and that moved socket to the handler.
 */
package prirono;

public class DeferredCallback implements Runnable {
    final private PacketHandler callback;
    final OctoStreamSocket owner;
    private final prirono.util.OctoBuffer target;

    DeferredCallback(OctoStreamSocket stream, PacketHandler handler, prirono.util.OctoBuffer buffer) {
        owner = stream;
        callback = handler;
        target = buffer;
    }

    public void run() {
        OctoStreamSocket.handoff(OctoStreamSocket.getMovedTo(owner), owner);
        callback.handle(target, OctoStreamSocket.getMovedTo(owner));
    }
}
