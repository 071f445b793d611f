package prirono;

/**
 * Waits for the replies to the datagrams it sent: once the expected number has arrived, its done
 * runnable runs, once.
 */
public final class DatagramConnector {

    private Runnable done;
    private int received = 0;
    private HostPort2 peer;

    DatagramConnector(Runnable done) {
        this.done = done;
    }

    private void onReceived(ReceivedDatagram datagram, int expected) {
        this.received++;
        this.peer = datagram.getHeader();
        if (this.received >= expected && this.done != null) {
            final Runnable r = this.done;
            this.done = null;
            r.run();
        }
    }

    static void handleReceived(DatagramConnector connector, ReceivedDatagram datagram, int expected) {
        connector.onReceived(datagram, expected);
    }

    @Override
    public String toString() {
        return "datagram connector with " + this.received + " replies" + (this.peer == null ? "" : " from " + this.peer);
    }
}
