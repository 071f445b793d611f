package prirono;

import java.io.IOException;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * Runs on the component a TCP socket moves to: the socket's channel is registered with that
 * component's selector as a new socket, which is delivered to the target with the data that came
 * along. If that fails the channel is closed.
 */
public class MoveSocketTask implements Runnable {

    final TcpSocketChannel socket;
    private final SyncTSComponent destination;
    private final PacketHandler target;
    private final OctoBuffer data;

    MoveSocketTask(TcpSocketChannel socket, SyncTSComponent destination, PacketHandler target, OctoBuffer data) {
        this.socket = socket;
        this.destination = destination;
        this.target = target;
        this.data = data;
    }

    public void run() {
        final TcpSelector selector = (TcpSelector) destination.getOperation(TcpSocketChannel.getOwner(socket).owner);
        if (selector == null) {
            Log.log("Cannot move " + socket + " to " + destination + ": no selector", 15, "TcpSel");
            TcpSocketChannel.getChannel(socket).close();
            return;
        }
        final TcpSocketChannel moved;
        try {
            moved = new TcpSocketChannel(selector, TcpSocketChannel.getChannel(socket), true);
        } catch (IOException e) {
            Log.log(e, "Cannot move " + socket + " to " + destination, 15, "TcpSel");
            TcpSocketChannel.getChannel(socket).close();
            return;
        }
        target.handle(data, moved);
    }

    @Override
    public String toString() {
        return "Move " + socket + " to " + destination;
    }
}
