package prirono;

import prirono.syncexec2.ShutdownableComponent;
import prirono.util.OctoBuffer;

/**
 * A request body read from the request's connection as the handler asks for it. It ends after
 * Content-Length bytes, or at the end of the connection for a body without a length; a
 * connection that ends before Content-Length bytes fails it with 40103.
 */
public final class BufferedBodyInput extends ShutdownableComponent implements BodyInput {

    private final DispatchedHttp request;
    private final ByteStream source;
    /** Bytes of body still to come; Long.MAX_VALUE when the body has no length. */
    private long remaining;

    public BufferedBodyInput(DispatchedHttp request) {
        super(request.component);
        this.request = request;
        this.source = request.channel;
        this.remaining = request.contentLimit;
        if (remaining == 0) {
            complete(40001);
        }
    }

    public int read(OctoBuffer buffer, int maxBytes) {
        if (remaining == 0 || isShutdown()) {
            return -1;
        }
        int n = source.read(buffer, (int) Math.min((long) maxBytes, remaining));
        if (n < 0) {
            // The end of the connection ends a body without length and cuts any other short.
            if (remaining == Long.MAX_VALUE) {
                complete(40001);
            } else {
                failWithStatus(40103);
            }
            remaining = 0;
            return -1;
        }
        if (remaining != Long.MAX_VALUE) {
            remaining -= n;
            if (remaining == 0) {
                complete(40001);
            }
        }
        return n;
    }

    public int readBufferLimited(OctoBuffer buffer, int maxBytes) {
        return read(buffer, maxBytes);
    }

    public boolean hasReadHandler() {
        return source.hasReadHandler();
    }

    public void addListener(Cancellable listener) {
        source.addListener(listener);
    }

    public void removeListener(Cancellable listener) {
        source.removeListener(listener);
    }

    public void addReadListener(Cancellable listener) {
        addListener(listener);
    }

    public void removeReadListener(Cancellable listener) {
        removeListener(listener);
    }

    public void unsetReadable(Cancellable listener) {
        removeListener(listener);
    }

    @Override
    public String toString() {
        return "Body of " + request;
    }
}
