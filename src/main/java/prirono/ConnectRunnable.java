/*
 * Finishes a connect attempt. A socket from the callback is wrapped and opened for the datagram
 * handler. Otherwise the callback is stopped, and the handler's failure runnable is scheduled with
 * a reason taken from the callback's state.
 */
package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.Signal;

public class ConnectRunnable implements Runnable {
    final ConnectTask7 owner;
    private final SocketCallback source;
    private final SocketSystem connection;
    private final DatagramSocketHandler target;

    public void run() {
        SocksChannelBase socket = this.source.getSocket();
        if (socket != null) {
            WrappedSocket.openSocketFor(new WrappedSocket(this.connection.component, socket, null), this.target);
            return;
        }
        // Stopping comes before reasonFromState reads the callback's state.
        this.source.stopWith(Signal.NONE);
        CompletionResult reason = Reasons.reasonFromState(this.source);
        this.connection.component.scheduleFromAnyThread(this.target.failRunnable(reason));
    }

    ConnectRunnable(ConnectTask7 owner1, SocketCallback source1, SocketSystem connection1, DatagramSocketHandler target) {
        this.owner = owner1;
        this.source = source1;
        this.connection = connection1;
        this.target = target;
    }
}
