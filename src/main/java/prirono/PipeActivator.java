package prirono;

/**
 * Puts a pipe of a split socket to work: a SplitConnection is made for it and handed to the
 * balancer. When that connection ends, the pipe is free again and remembers when it was left.
 */
public final class PipeActivator implements Runnable {

    private final SplitPipe pipe;
    private SplitConnection connection;

    PipeActivator(SplitPipe pipe) {
        this.pipe = pipe;
    }

    /**
     * Starts a balancer connection on the pipe, unless it has one or is closing.
     */
    void activate() {
        if (this.pipe.stream != null || this.pipe.closing || this.pipe.parent == null) {
            return;
        }
        this.connection = new SplitConnection(this.pipe);
        this.pipe.stream = this.connection;
        this.pipe.parent.addConnection(this.connection);
        this.connection.whenDone(this);
        this.connection.start();
    }

    /**
     * Run when the balancer connection has ended.
     */
    public void run() {
        if (this.pipe.stream == this.connection) {
            this.pipe.stream = null;
            this.pipe.lastUsed = this.pipe.parent.component.now();
        }
    }
}
