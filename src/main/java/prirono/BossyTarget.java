/*
 * Abstract retry target bound to a ConnectionBalancer that tracks whether it is attached and waits
 * between retries with a growing backoff. accepts and onTargetAttached first check that the
 * candidate's connection is this object. Attaching resets the backoff and the balancer's failure
 * count. isExpired runs the wait: once the backoff has passed it clears the timestamp and
 * lengthens the next backoff.
 */
package prirono;

public abstract class BossyTarget extends RetryContext {
    public int priority;
    final ConnectionBalancer balancer;
    boolean flag;
    BalancerConnection owner;
    long timestamp;
    private int backoffMillis;
    protected int ranking = 99;
    int level;

    protected BossyTarget(ConnectionBalancer balancer) {
        super(balancer);
        this.balancer = balancer;
        resetBackoff();
    }

    @Override
    public final int getCapacity() {
        return priority + 0;
    }

    protected abstract void refresh();

    @Override
    protected final boolean accepts(BalancerConnection candidate) {
        if (candidate.connection != this) Assert.isTrue(false, "prirono.balancer.bossy.BossyTarget.java(BossyTarget.java:82)");
        // Refuses only when all of these hold: the flag is unset, the balancer does not allow
        // opening, it already holds more connections than maxConnections, and one of them has the
        // same target as the candidate.
        if (!flag && !ConnectionBalancer.isOpenAllowed(balancer) && balancer.connections.length > balancer.maxConnections) for (BalancerConnection other : balancer.connections)
            if (other.connection == candidate.connection) return false;
        balancer.releaseRequest(this);
        // A nonzero timestamp means a wait is running; recording the candidate as owner makes
        // isAttached true.
        if (timestamp != 0) owner = candidate;
        return true;
    }

    @Override
    protected final void onStateChanged(boolean gain) {
        balancer.onConnectionFailed(this, gain);
    }

    @Override
    protected final void onTargetAttached(BalancerConnection candidate) {
        if (candidate.connection != this) Assert.isTrue(false, "prirono.balancer.bossy.BossyTarget.java(BossyTarget.java:109)");
        if (!balancer.isRunning()) return;
        clearIfHeld(candidate);
        // resetBackoff also zeroes the timestamp, which ends any wait still running.
        resetBackoff();
        balancer.failureCount = 0;
    }

    final boolean isExpired(long time) {
        // Returns true only while a started wait (nonzero timestamp) has not yet run out.
        if (timestamp == 0) return false;
        // After the wait runs out the timestamp clears and the next wait grows by half, up to
        // at most 15 minutes.
        if (timestamp + backoffMillis < time) {
            timestamp = 0;
            // Starting from the reset value of 1000 ms, with integer division, the waits run 1500,
            // 2250, 3375 ms and so on until they reach 900000 ms.
            backoffMillis = Math.min(backoffMillis + (backoffMillis / 2), 1000 * 60 * 15);
            return false;
        } else return true;
    }

    final void resetBackoff() {
        timestamp = 0;
        backoffMillis = 1000;
    }

    final boolean isAttached() {
        return flag || owner != null;
    }

    final void clearIfHeld(BalancerConnection holder) {
        if (owner == holder) owner = null;
    }
}
