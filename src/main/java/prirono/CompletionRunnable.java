package prirono;

/**
 * Registered with the component a received datagram is bound to; it returns the datagram to the
 * pool once the component is done with it.
 */
public class CompletionRunnable implements Runnable {

    final ReceivedDatagram datagram;

    CompletionRunnable(ReceivedDatagram datagram) {
        this.datagram = datagram;
    }

    public void run() {
        this.datagram.recycle();
    }
}
