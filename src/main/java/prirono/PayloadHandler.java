/*
 * Handles a buffer callback by getting a buffer ready for a fixed byte payload and starting a
 * PayloadWriter with this handler, the buffer and the context. The payload, label and downstream
 * handler are exposed through package-level static accessors.
 */
package prirono;

import prirono.util.OctoBuffer;

public final class PayloadHandler implements BufferHandler, FinishAware {
    private final byte[] payload;
    private final String label;
    private final BufferHandler handler;
    public byte[] data;
    public boolean ready = true;
    public boolean streaming = false;
    public int minSize = 0;
    public int maxSize = 0;

    public PayloadHandler(byte[] bufferToWrite, String writeLabel, BufferHandler notifyWrite) {
        this.payload = bufferToWrite;
        this.label = writeLabel;
        this.handler = notifyWrite;
    }

    public boolean isFinished() {
        // Gives false whenever the downstream handler is not FinishAware.
        return handler instanceof FinishAware && ((FinishAware) handler).isFinished();
    }

    @Override
	public void handle(OctoBuffer buffer, ConnectionContext2 context) {
        if (context.isClosed()) {
            // A closed context gets no payload; the downstream handler is called at once with a
            // null buffer.
            handler.handle(null, context);
            return;
        }
        // The extra room past the payload is the larger of the two bounds: minSize 16 and maxSize
        // 64 give 64, so a new buffer holds payload.length + 64 bytes.
        int size = Math.max(minSize, maxSize);
        if (buffer == null) {
            buffer = new OctoBuffer(payload.length + size);
        } else {
            // A buffer that is passed in is emptied first unless streaming is set, in which case
            // what it holds is kept.
            if (!streaming) {
                buffer.clear();
            }
        }
        new PayloadWriter(this, buffer, context).start();
    }

    static byte[] payloadOf(PayloadHandler payloadHandler) {
        return payloadHandler.payload;
    }

    static BufferHandler handlerOf(PayloadHandler payloadHandler) {
        return payloadHandler.handler;
    }

    static String labelOf(PayloadHandler payloadHandler) {
        return payloadHandler.label;
    }
}
