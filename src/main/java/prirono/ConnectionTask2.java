package prirono;

/**
 * The balancer target of one route of a SplitSocket: asking it for a connection makes the
 * balancer set one up for the route.
 */
public final class ConnectionTask2 extends BossyTarget {

    final RouteAttempt attempt;
    private final SplitBalancer owner;

    ConnectionTask2(RouteAttempt attempt, SplitBalancer owner) {
        super(owner);
        this.attempt = attempt;
        this.owner = owner;
    }

    @Override
    protected void refresh() {
        this.owner.needConnection(this.attempt);
    }

    /**
     * Gives up the connection being set up for the route, as failed.
     */
    void close() {
        this.attempt.setupPending = false;
        this.owner.onConnectionFailed(this, true);
    }

    /**
     * The peer granted a larger window: the balancer may dispatch again.
     */
    void wake() {
        this.owner.scheduleFlush();
    }

    @Override
    public String toString() {
        return "split route " + this.attempt;
    }
}
