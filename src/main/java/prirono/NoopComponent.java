package prirono;

import prirono.syncexec2.DisposableRunnable;

/**
 * A stream factory for platforms without HTTP streams: every stream it makes is itself, and
 * does nothing.
 */
public final class NoopComponent implements ComponentFactory2, HttpStream2 {

    /** The shared instance. */
    public static final NoopComponent DEFAULT = new NoopComponent();

    public NoopComponent() {
    }

    public HttpStream2 create(DisposableRunnable exec) {
        return this;
    }

    /** There is nothing to start. */
    public void start() {
    }

    /** There is nothing to stop. */
    public void stop() {
    }

    @Override
    public String toString() {
        return "no-op stream";
    }
}
