package prirono;

/**
 * Receives the datagrams of a datagram socket while it moves to the component of a stream socket's
 * successor and passes them to that successor. Delivery waits until the move is done, since the
 * move holds this binder's lock.
 */
final class MoveBinder implements Binder {

    final OctoStreamSocket owner;

    MoveBinder(OctoStreamSocket owner) {
        this.owner = owner;
    }

    public synchronized void onResult(ReceivedDatagram datagram) {
        owner.onResult(datagram);
    }

    @Override
    public String toString() {
        return "MoveBinder for " + owner;
    }
}
