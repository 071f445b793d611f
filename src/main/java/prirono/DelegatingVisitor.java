/*
 * Wraps a SocketListener2 so that each packet first goes through the owning socket's filter and
 * then to the wrapped listener. Hashing, equality and text all follow the wrapped listener, so two
 * wrappers around equal listeners compare equal.
 */
package prirono;

public final class DelegatingVisitor implements SocketListener2 {
    private final SocketListener2 inner;
    final OctoSocket owner;

    DelegatingVisitor(OctoSocket stream, SocketListener2 visitor) {
        owner = stream;
        inner = visitor;
    }

    @Override
    public int hashCode() {
        return inner.hashCode();
    }

    @Override
    public boolean equals(Object x) {
        if (x instanceof DelegatingVisitor) {
            DelegatingVisitor visitor = (DelegatingVisitor) x;
            if (inner.equals(visitor.inner))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "(" + inner + ")";
    }

    /**
     * The parameter named owner hides the field: this.owner is the socket whose filter runs, and
     * owner is passed on unchanged.
     */
    public boolean onPacket(prirono.util.DataBlock buffer, boolean flag, prirono.util.OctoBuffer owner)
            throws prirono.util.ContextException {
        OctoSocket.getFilter(this.owner).apply(buffer);
        return inner.onPacket(buffer, flag, owner);
    }
}
