/*
 * Starts a connection in two stages: run asks the host to create an action for the first setup and
 * options, then attaches a ConnectRunnable carrying the second setup and the callback to that
 * action.
 */
package prirono;

public class ConnectTask7 implements Runnable {
    private final AbstractMessage host;
    private final SocketSystem setup;
    private final ConnectOptions options;
    private final SocketSystem otherSetup;
    private final DatagramSocketHandler callback;

    ConnectTask7(AbstractMessage host, SocketSystem setup1, ConnectOptions options1, SocketSystem setup2, DatagramSocketHandler pending) {
        this.host = host;
        setup = setup1;
        options = options1;
        otherSetup = setup2;
        callback = pending;
    }

    @Override
    public void run() {
        SocketCallback pending = host.createAction(setup, options);
        pending.addRunnable(new ConnectRunnable(this, pending, otherSetup, callback));
    }
}
