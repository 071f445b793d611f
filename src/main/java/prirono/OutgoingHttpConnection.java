/*
 * Drives one outgoing HTTP connection that can carry several requests in turn. writeRequest queues
 * requests in a buffer and registers this as a stream listener, and release flushes that buffer. A
 * header reader parses replies, which cancel hands to the currently attached HttpUrlStream. reuse
 * returns the connection to the buffer pool only when no reply is outstanding, no close reason is
 * set and little body remains. run and cleanup close a pooled connection and remove it from the
 * pool's cache. currentStream, closeReason and bodyLeft carry state between these calls.
 */
package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.HeaderReader;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.ShutdownableComponent;
import prirono.util.OctoBuffer;

/**
 * This takes care of a single outgoing HTTP connection
 * that may be reused for several requests.
 */

public final class OutgoingHttpConnection extends ShutdownableComponent implements Cancellable, StreamLink, Runnable {
    final ConnectionContext2 session;
    final HeaderReader header;
    final SocketSystem owner;
    /** The remote to which this connects. */
    final ComponentMapper remote;
    /** if the connection is to be closed, this is the reason why */
    String closeReason;
    boolean cancelled = false, persistent = false;
    private OctoBuffer buffer;
    HttpUrlStream currentStream;
    private long bodyLeft;
    /** If this socket is in a pool, this is set to the pool. */
    HttpConnectionPool pool;

    OutgoingHttpConnection(ConnectingStream session, ComponentMapper hostPort) {
        super(session.getComponent());
        this.owner = session.nodeInfo;
        this.remote = hostPort;
        this.session = session.getStream();
        this.session.setOption(2, Boolean.TRUE);
        header = new HeaderReader(this.session, false, 30000);

        registerRunnable(header);
    }

    void writeRequest(HttpRequestHeader request) {
        if (isShutdown()) return;
        // The buffer and the listener registration exist only while requests wait to be written;
        // the next request after release drops them sets both up again.
        if (buffer == null) {
            buffer = new OctoBuffer();
            this.session.addListener((StreamLink) this);
        }
        request.writeTo(buffer);
    }

    public void release() {
        // Writes out the buffered requests; once none is left, write readiness is no longer asked for.
        while (session.write(buffer) > 0) {}
        if (buffer.isEmpty3()) {
            session.removeListener((StreamLink) this);
            buffer = null;
        }
    }
    void attachStream(HttpUrlStream hus) {
        currentStream = hus;
        header.setCancellable(this);
    }
    /**
     * Invoked when reply data is to be read.
     */
    public void cancel() {
        // In state 1, available data is read into the shared pool buffer, which is cleared on each
        // pass. A read of 0 ends the call for now, while a negative count falls through to the
        // state checks below.
        final int pre = header.getState();
        if (pre == 1) {
            final OctoBuffer buf = owner.getBufferPool().buffer;
            do {
                buf.clear();
                final int got = header.read(buf, buf.remainingCapacity());
                if (got == 0)
                    return;
                else
                if (got > 0) {
                    continue;
                } else {
                    break;
                }
            } while (true);
        }
        final int nxt = header.getState();
        if (nxt == 0) {
            bodyLeft = 0;
            final HttpUrlStream hus1 = currentStream;
            // needs is true when no stream is attached or the attached stream has already
            // finished.
            final boolean needs = hus1 == null || hus1.finished;
            final HttpResponseHeader res = (HttpResponseHeader)header.takeReply(needs);
            if (res != null) {
                header.clearCancellable(this);
                currentStream = null;
                // A reply with no attached stream has no owner, so the connection fails with
                // status 40104.
                if (hus1 == null) {
                    Log.log(this+" got unexpected "+res.getStatusLine(), 12, "HTTPstack");
                    failWithStatus(40104);
                } else {
                    if (closeReason == null &&  ! res.isKeepAlive()) {
                        closeReason = "server will not persist the connection";
                    }
                    if (header.getState() == 0) {
                        bodyLeft = 0;
                    } else {
                        // A negative content length is treated as an unbounded body, so reuse will
                        // not pool this connection.
                        bodyLeft = res.getContentLength();
                        if (bodyLeft<0)
                            bodyLeft = Long.MAX_VALUE;
                    }
                    // The version is compared by reference with the literal, so only that
                    // identical string instance marks the connection persistent.
                    if (res.getVersion()=="HTTP/1.1")
                        persistent = true;
                    hus1.handleReply(res);
                }
            }
        } else
        if (nxt == 2) {
            Log.log(this+" closed by remote", 15, "HTTPstack");
            failWithStatus(40103);
        } else {
            Log.log("Header reader for "+this+" has strange state "+pre+" .. "+nxt, 5, "HTTPstack");
            failWithStatus(40025);
        }
    }
    void reuse() {
        if (isShutdown()) return;
        if (currentStream != null) {
            failWith("still expecting response for last owner");
        } else
        if (closeReason != null) {
            failWith(closeReason);
        } else {
            // Clearing the cancellable and calling cancel drains any reply data already waiting
            // before the connection's state is judged. cancel may shut the connection down, hence
            // the check right after it.
            header.clearCancellable(null);
            cancel();
            if (isShutdown()) return;
            // Example: a reply of unknown length leaves bodyLeft at Long.MAX_VALUE, so the
            // connection is failed rather than pooled.
            if (bodyLeft < 10000) {
                attachStream(null);
                owner.getBufferPool().returnConnection(this);
            } else {
                failWith("too much body to read yet");
            }
        }
    }

    void failWith(String reason) {
        shutdown(40029, Reasons.reasonWithText(40029, reason));
    }

    /**
     * Closes this connection if it is in a pool and has expired.
     */
    public void run() {
        if (pool != null && !component.isScheduled(this)) {
           failWithStatus(40120);
        }
    }

    protected void cleanup() {
        // The component's scheduling of this connection is dropped first. The connection then
        // leaves its pool's list for remote, and an emptied list is removed so the cache keeps no
        // empty entries.
        component.cancel(this);
        if (pool != null) {
            final CircularArrayList s = (CircularArrayList)pool.cachedConnections.get(remote);
            if (s != null) {
                s.removeElement(this);
                if (s.isEmpty()) {
                    pool.cachedConnections.remove(remote);
                }
            }
            pool=null;
        }
    }

    public String toString() {
        return "outgoing HTTP connetion to "+remote;
    }
}
