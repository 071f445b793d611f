package prirono;

public class ConnectTask7 implements Runnable {
    private final Host host;
    private final Setup setup;
    private final ConnectOptions options;
    private final Setup otherSetup;
    private final PendingConnection callback;

    ConnectTask7(Host host, Setup setup1, ConnectOptions options1, Setup setup2, PendingConnection pending) {
        this.host = host;
        setup = setup1;
        options = options1;
        otherSetup = setup2;
        callback = pending;
    }

    @Override
    public void run() {
        // Connects with the first setup; the handler gets the pending result, the second setup and
        // the outer callback.
        PendingConnection pending = host.connect(setup, options);
        pending.addCallback(new ConnectResultHandler(this, pending, otherSetup, callback));
    }
}
