package prirono;

/**
 * Run on the component a received datagram is bound to: it hands the datagram to the receiver
 * of the bound connection (which recycles it when done), or drops it when there is none.
 */
public class CompletionRunnable implements Runnable {

    final ReceivedDatagram datagram;

    CompletionRunnable(ReceivedDatagram datagram) {
        this.datagram = datagram;
    }

    public void run() {
        new DatagramDeliverTask(this.datagram).run();
    }
}
