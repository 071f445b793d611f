package prirono;

/**
 * Receives the datagrams of the socket a WrappedSocket forwards to, and binds each to the wrapped
 * socket, which delivers it to its own receiver on its own component.
 */
final class WrappedBinder implements Binder {

    final WrappedSocket owner;

    WrappedBinder(WrappedSocket owner) {
        this.owner = owner;
    }

    public void onResult(ReceivedDatagram datagram) {
        datagram.bind(owner);
    }

    @Override
    public String toString() {
        return "WrappedBinder for " + owner;
    }
}
