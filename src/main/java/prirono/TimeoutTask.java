package prirono;

/**
 * Runs when a counted TCP socket of a socket system is finalized: the socket is taken off the
 * count of open TCP sockets.
 */
public final class TimeoutTask implements Runnable {
    final SocketSystem system;

    TimeoutTask(SocketSystem system) {
        this.system = system;
    }

    public void run() {
        final ThrottleControl counter = SocketSystem.getTcpSockets(system);
        if (counter != null) counter.consume(-1L);
    }
}
