package prirono;

import prirono.util.OctoBuffer;

/**
 * Writes the payload of a PayloadHandler to a connection: the payload is put into the buffer,
 * which is written as far as the connection takes it and then again each time it can take more.
 * Once all of it is out, the handler's own handler gets the emptied buffer with the connection;
 * if the connection closes first, it gets null.
 */
public final class PayloadWriter implements WriteListener {

    private final PayloadHandler owner;
    private final OctoBuffer buffer;
    private final ConnectionContext2 context;
    private boolean done;

    PayloadWriter(PayloadHandler owner, OctoBuffer buffer, ConnectionContext2 context) {
        this.owner = owner;
        this.buffer = buffer;
        this.context = context;
    }

    /**
     * Puts the payload into the buffer and starts writing.
     */
    void start() {
        this.buffer.writeBytes(PayloadHandler.payloadOf(this.owner));
        writeReady();
        if (!this.done) {
            this.context.addWriteListener(this);
        }
    }

    /**
     * Called when the connection can take more bytes.
     */
    public void writeReady() {
        if (this.done) {
            return;
        }
        if (this.context.isClosed()) {
            finish(false);
            return;
        }
        this.context.write(this.buffer);
        if (this.buffer.isEmpty()) {
            finish(true);
        }
    }

    private void finish(boolean written) {
        this.done = true;
        this.context.removeWriteListener(this);
        if (!written) {
            Log.log("Connection closed before " + PayloadHandler.labelOf(this.owner) + " was written", 15, "socksys");
        }
        PayloadHandler.handlerOf(this.owner).handle(written ? this.buffer : null, this.context);
    }
}
