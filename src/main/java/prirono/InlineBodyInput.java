package prirono;

import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A request body that came with the request and is held in memory. A read handler is told at
 * once (on the component) that there is something to read; with finishWhenRead the input ends
 * with success once the last byte has been read.
 */
public final class InlineBodyInput extends ShutdownableComponent implements BodyInput {

    private final DataReader body;
    private final boolean finishWhenRead;
    private Cancellable listener;
    private final Runnable notifyTask = new ReadableTask(this);

    public InlineBodyInput(SyncTSComponent component, DataReader body, boolean finishWhenRead) {
        super(component);
        this.body = body;
        this.finishWhenRead = finishWhenRead;
    }

    public int read(OctoBuffer buffer, int maxBytes) {
        if (body.remaining() == 0) {
            if (finishWhenRead) {
                complete(40001);
            }
            return -1;
        }
        int n = buffer.readTo(body, Math.min(maxBytes, body.remaining()));
        if (body.remaining() == 0 && finishWhenRead) {
            complete(40001);
        }
        return n;
    }

    public int readBufferLimited(OctoBuffer buffer, int maxBytes) {
        return read(buffer, maxBytes);
    }

    public boolean hasReadHandler() {
        return listener != null;
    }

    public void addListener(Cancellable l) {
        listener = l;
        // All of the body is there: the handler may read at once.
        if (l != null) {
            getComponent().post(notifyTask);
        }
    }

    public void removeListener(Cancellable l) {
        if (l == null || l == listener) {
            listener = null;
        }
    }

    public void addReadListener(Cancellable l) {
        addListener(l);
    }

    public void removeReadListener(Cancellable l) {
        removeListener(l);
    }

    public void unsetReadable(Cancellable l) {
        removeListener(l);
    }

    /**
     * Tells the read handler, if one is still set, that it can read.
     */
    void notifyListener() {
        Cancellable l = listener;
        if (l != null) {
            l.cancel();
        }
    }

    @Override
    public String toString() {
        return "Inline request body (" + body.remaining() + " bytes left)";
    }

    /**
     * Tells the input's read handler that it can read.
     */
    static final class ReadableTask implements Runnable {
        private final InlineBodyInput owner;

        ReadableTask(InlineBodyInput owner) {
            this.owner = owner;
        }

        public void run() {
            owner.notifyListener();
        }
    }
}
