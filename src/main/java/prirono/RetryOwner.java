/*
 * Joins two packet sockets into an in-memory pipe. createPair builds both ends with swapped local
 * and remote factories and links each to the other as peer. Sending on one end adds the buffer to
 * the peer's out queue and signals the peer's IO handler, so data lands in the receiver's queue.
 * Flow control also reads the peer's queue: there is room while it holds fewer than 10 entries and
 * this end is writable.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.ioHandler2;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class RetryOwner extends AbstractPacketSocket implements ErrorSink {

    public static ErrorSink[] createPair(SyncTSComponent component, AbstractPacketFactory leftFactory,
                                         AbstractPacketFactory rightFactory) {
        RetryOwner[] result = new RetryOwner[2];
        result[0] = new RetryOwner(component, leftFactory, rightFactory);
        result[1] = new RetryOwner(component, rightFactory, leftFactory);
        result[0].peer = result[1];
        result[1].peer = result[0];

        return result;
    }

    //==============================================================================================
    //  Sink methods
    //==============================================================================================

    public boolean send(DataReader buffer, boolean lastof, OctoBuffer retainer) {
        // Once the peer is closed nothing is queued and false is returned.
        if (peer.isClosed())
            return false;

        // wake up the peer's handler
        peer.ioHandler.signal();

        // Without a retainer, only the buffer's first OctoBuffer is queued, as its own last part
        // and retainer, and the result is false. With a retainer, the retainer is queued with the
        // caller's lastof flag and the queue's answer is returned.
        if (retainer == null) {
            OctoBuffer next = buffer.bufferAt(0);
            peer.out.add(next, true, next);
            return false;
        }
        return peer.out.add(retainer, lastof, retainer);
    }

    public boolean hasRoom() {
        if ((peer.out.size() < 10) && isWritable())
            return true;
        return false;
    }

    public int available() {
        return peer.out.size();
    }

    public int getCapacity() {
        return 10000;
    }

    public int getBacklog() {
        return 0;
    }

    public Object configure(int id, Object value) {
        return null;
    }

    //==============================================================================================
    //  Misc methods
    //==============================================================================================

    public void setName(String reason) {
        // The reason is logged, then the socket fails with 40104 and the same reason.
        Log.log(this + " shuts down with an error: " + reason, 15, "socksys");
        failWith(40104, reason);
    }

    // must register as dependent of peer
    @Override
    protected void onFinish() {
        peer.registerShutdownTarget(this, "pipepeer");
        super.onFinish();
    }

    @Override
    public String toString() {
        return new StringBuilder().append("packet pipe ").append(localFactory).append(" <-> ").append(
                remoteFactory).toString();
    }

    //==============================================================================================
    //  state needed for IO
    //==============================================================================================

    private final PendingQueue out = new PendingQueue(); // packets with data

    private RetryOwner peer; // this is the other end of the pipe

    private final ioHandler2 ioHandler = new ReconnectTask4(this, this);

    //==============================================================================================
    //  Constructor to initialize the socket
    //==============================================================================================

    private RetryOwner(SyncTSComponent comp, AbstractPacketFactory local, AbstractPacketFactory remote) {
        super(comp, local, remote);
    }

    @Override
    protected void onDispose() {
        // Disposal signals the IO handler, the same wake-up that a peer's send uses.
        ioHandler.signal();
    }

    /**
     * Package-level access to the private queue, the peer and runPending.
     */
    static PendingQueue getOut(RetryOwner r) {
        return r.out;
    }

    static RetryOwner getPeer(RetryOwner r) {
        return r.peer;
    }

    static void triggerPending(RetryOwner r) {
        r.runPending();
    }
}
