package prirono;

import prirono.collections.util.CircularArrayList;

/**
 * A TCP connect held by a TcpConnectorLimiter: it is started when the limit allows, may be paused
 * when waiting connects need room, and leaves the limiter when the connect is done, which lets the
 * next one start.
 */
public final class PendingConnect implements Runnable {
    final TcpConnectorLimiter limiter;
    private final ConnectingStream connector;
    private final Runnable runner;
    private boolean started = false;
    private boolean paused = false;

    PendingConnect(TcpConnectorLimiter limiter, ConnectingStream connector, Runnable runner) {
        this.limiter = limiter;
        this.connector = connector;
        this.runner = runner;
    }

    /**
     * Starts the connect; it reports back when done.
     */
    void start() {
        if (started) return;
        started = true;
        connector.whenDone(this);
        runner.run();
    }

    /**
     * Marks the connect paused: it keeps running but no longer counts as running for the limit.
     */
    void pause() {
        paused = true;
        Log.log("TcpConnectorLimiter pauses " + connector, 15, "TCPConLimt");
    }

    /**
     * The connect is done: it leaves the limiter's lists and the next waiting one may start.
     */
    public void run() {
        synchronized (TcpConnectorLimiter.getLock(limiter)) {
            final CircularArrayList list = paused ? TcpConnectorLimiter.getPaused(limiter) : TcpConnectorLimiter.getRunning(limiter);
            list.remove(this);
            TcpConnectorLimiter.getPending(limiter).remove(this);
        }
        TcpConnectorLimiter.drain(limiter, null);
    }

    static ConnectingStream getConnector(PendingConnect connect) {
        return connect.connector;
    }

    @Override
    public String toString() {
        return "limited connect " + connector + (paused ? " (paused)" : "");
    }
}
