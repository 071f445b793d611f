package prirono;

import java.io.IOException;

/**
 * Listening connection that wraps a StreamSource and turns each opened stream into a
 * TcpSocketChannel.
 */
public final class ListeningSocket extends AbstractConnection {

    private StreamSource serverSocket;

    final TcpSelector host;

    private final AcceptWaiter acceptWaiter = new AcceptWaiter(this);

    /** The task run once a connection waits to be accepted, or null. */
    private Runnable acceptTask;

    /** The handler that accepts at the moment, or null. */
    private Runnable currentTask;

    ListeningSocket(TcpSelector host, StreamSource socket)
            throws IOException {
        super(host, socket);
        this.host = host;
        serverSocket = socket;
    }

    /**
     * Returns null rather than blocking or throwing when the source has no pending stream, so
     * callers must null-check.
     */
    public ConnectionContext2 accept() throws IOException {
        ConnectionRequest sock = serverSocket.openStream();
        if (sock == null)
            return null;
        // Accepted channels share this listener's selector.
        return new TcpSocketChannel(host, sock, true);
    }

    /**
     * Runs the task on the component once a connection waits to be accepted; a later call
     * replaces a task that has not run yet.
     */
    public void awaitAccept(Runnable task) {
        acceptTask = task;
        attachInput(acceptWaiter);
        addInterest(ACCEPT);
    }

    /**
     * Sets the mode of the listener, kept in its state flags; 1 while an accept runs.
     */
    public void setMode(int mode) {
        setFlags(mode);
    }

    /**
     * Records the handler that accepts at the moment.
     */
    public void setCurrentTask(Runnable task) {
        currentTask = task;
    }

    static void acceptReady(ListeningSocket socket) {
        final Runnable task = socket.acceptTask;
        socket.acceptTask = null;
        if (task != null && socket.isPending()) {
            socket.component.invoke(task);
        }
    }

    public HostPort2 getSocketAddress() {
        return serverSocket.getAddress();
    }

    @Override
    public String toString() {
        return "ListeningSocket:" + serverSocket;
    }

}
