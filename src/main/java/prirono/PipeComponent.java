package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

/**
 * The pipe a moved connection runs on, on the component it was moved to. Data offered to the
 * moved connection's handler waits in the handler's queue until the pipe's writer passes it on
 * to the connection the pipe is attached to; data read from that connection waits in the pipe
 * until the moved connection takes it through its read task.
 */
public final class PipeComponent implements Runnable, SocketListener2, ReadListener {

    final SyncTSComponent component;

    /** The connection that was moved. */
    final ErrorSink primary;

    /** The connection the pipe was made for. */
    final ConnectionContext2 secondary;

    /** The connection data is passed on to; null while the pipe has none. */
    ConnectionContext2 connection;

    /** Passes the waiting data on to the connection; it is the pipe itself. */
    final Runnable writer;

    /** Wakes the writer on the pipe's component. */
    final Sender sender;

    private final MovedConnectionHandler state;
    private final ComponentMapper target;
    private final OctoBuffer inbound = new OctoBuffer();

    /**
     * @param component the component the pipe runs on
     * @param primary the moved connection
     * @param secondary the connection data goes to
     * @param state the handler of the moved connection, which holds the data offered to it
     * @param target the address the pipe connects to, or null if it only uses secondary
     */
    PipeComponent(SyncTSComponent component, ErrorSink primary, ConnectionContext2 secondary,
            MovedConnectionHandler state, ComponentMapper target) {
        this.component = component;
        this.primary = primary;
        this.secondary = secondary;
        this.connection = secondary;
        this.state = state;
        this.target = target;
        this.writer = this;
        this.sender = new Sender(this);
        state.peer = this;
        if (secondary != null) {
            secondary.addReadListener(this);
        }
    }

    static MovedConnectionHandler getState(PipeComponent pipe) {
        return pipe.state;
    }

    /**
     * Runs the next step of the pipe on its component.
     */
    static void dispatch(PipeComponent pipe, PipeStep next) {
        pipe.component.post(next);
    }

    public SyncTSComponent getComponent() {
        return this.component;
    }

    /**
     * @return the address the pipe connects to, or null
     */
    ComponentMapper getTarget() {
        return this.target;
    }

    /**
     * Called when the pipe has no further step to run: what is waiting is passed on.
     */
    void onTick() {
        drainQueue();
    }

    /**
     * The writer: passes on the data offered to the moved connection.
     */
    public void run() {
        this.sender.scheduled = false;
        drainQueue();
    }

    /**
     * Passes the offered data on to the connection while it takes it.
     */
    void drainQueue() {
        if (this.connection == null || this.connection.isClosed()) {
            return;
        }
        try {
            synchronized (this.state) {
                while (this.state.pendingQueue.drainOne(this)) {
                    // each pass hands one block to onPacket
                }
            }
        } catch (ContextException e) {
            Log.log(e, "Cannot pass data of " + this.state.description + " on", 10, "socksys");
            this.connection.close();
        }
    }

    /**
     * Writes one offered block to the connection.
     *
     * @return true if the block was written completely
     */
    public boolean onPacket(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) throws ContextException {
        this.connection.write(data);
        return data.isEmpty();
    }

    /**
     * Called when the connection has data: it is kept for the moved connection's read task.
     */
    public void cancel() {
        if (this.connection == null) {
            return;
        }
        synchronized (this.inbound) {
            if (this.connection.read(this.inbound, 65536) == -1) {
                this.connection.removeReadListener(this);
            }
        }
    }

    /**
     * Takes the data read from the connection so far.
     *
     * @return the data, or null if there is none
     */
    OctoBuffer takeInbound() {
        synchronized (this.inbound) {
            if (this.inbound.isEmpty()) {
                return null;
            }
            return new OctoBuffer(this.inbound.readRest());
        }
    }

    @Override
    public String toString() {
        return "pipe of " + this.state.description + " on " + this.component;
    }

    /**
     * Posts the writer of a pipe to its component, once until it has run.
     */
    static final class Sender {

        private final PipeComponent pipe;
        boolean scheduled;

        Sender(PipeComponent pipe) {
            this.pipe = pipe;
        }

        void wakeUp() {
            synchronized (this) {
                if (this.scheduled) {
                    return;
                }
                this.scheduled = true;
            }
            this.pipe.component.post(this.pipe.writer);
        }
    }
}
