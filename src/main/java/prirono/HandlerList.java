package prirono;

import prirono.collections.util.InsertionOrderSet;

/**
 * The log handlers of a runtime context as one handler: every call goes to each handler in the
 * order they were added. Handlers may be added while the list is in use.
 */
public final class HandlerList implements LogHandler2 {

    private final InsertionOrderSet handlers = new InsertionOrderSet(4);

    HandlerList() {
    }

    /**
     * Adds the handler; a handler added twice is kept once.
     */
    public void add(LogHandler2 handler) {
        synchronized (this.handlers) {
            this.handlers.add(handler);
        }
    }

    private LogHandler2[] snapshot() {
        synchronized (this.handlers) {
            final LogHandler2[] all = new LogHandler2[this.handlers.size()];
            this.handlers.keys(all);
            return all;
        }
    }

    public void submit(Metrics entry) {
        final LogHandler2[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].submit(entry);
        }
    }

    public void flush() {
        final LogHandler2[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].flush();
        }
    }

    public void start() {
        final LogHandler2[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].start();
        }
    }

    public void shutdown() {
        final LogHandler2[] all = snapshot();
        for (int i = 0; i < all.length; i++) {
            all[i].shutdown();
        }
    }
}
