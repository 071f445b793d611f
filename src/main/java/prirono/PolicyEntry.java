package prirono;

/**
 * A tracked proxy policy: the policy itself, the time it was recorded and whether it has expired.
 */
final class PolicyEntry {

    final Object target;
    final long time;
    final boolean expired;

    PolicyEntry(Object target, long time, boolean expired) {
        this.target = target;
        this.time = time;
        this.expired = expired;
    }

    @Override
    public String toString() {
        return "PolicyEntry(" + target + " at " + time + (expired ? ", expired)" : ")");
    }
}
