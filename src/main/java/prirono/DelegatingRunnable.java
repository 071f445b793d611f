/*
 * Runnable that, when run, hands its packet to SocketAddressPacket.connectDelegateOf.
 */
package prirono;

public class DelegatingRunnable implements Runnable {
    final SocketAddressPacket target;

    DelegatingRunnable(SocketAddressPacket g) {
        target=g;
    }

    public void run() {
        SocketAddressPacket.connectDelegateOf(target);
    }

}
