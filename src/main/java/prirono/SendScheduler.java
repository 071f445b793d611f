package prirono;

import prirono.collections.util.Cursor;

/**
 * The default dispatch policy of a Balancer: each waiting item, in queue order, goes to the
 * connection of the hot group that can take it and is expected to finish it first. When
 * duplicates are allowed, as while the balancer flushes, the item is also given to every other
 * connection that can take it, so that the fastest one delivers it.
 */
public final class SendScheduler implements PacketFilter {

    public boolean accept(Balancer balancer, BalancerConnection[] hotGroup, boolean allowDuplicates) {
        boolean remaining = false;
        Cursor it = balancer.pendingEntries();
        while (it.hasNext()) {
            BlockBase item = (BlockBase) it.next();
            if (!balancer.allowsTask(item)) {
                remaining = true;
                continue;
            }
            BalancerConnection best = pickConnection(item, hotGroup);
            if (best == null) {
                // No connection can take it now; it waits for the next round.
                remaining = true;
                continue;
            }
            balancer.dispatch(item, best, "scheduled", it);
            if (balancer.isShutdown()) {
                return false;
            }
            if (allowDuplicates) {
                for (int i = 0; i < hotGroup.length; i++) {
                    if (hotGroup[i] != best && hotGroup[i].canAccept(item)) {
                        balancer.dispatch(item, hotGroup[i], "duplicate", null);
                        if (balancer.isShutdown()) {
                            return false;
                        }
                    }
                }
            }
        }
        return remaining;
    }

    /**
     * @return the connection that can take the item and has the earliest projected deadline for
     *         it, or null
     */
    private static BalancerConnection pickConnection(BlockBase item, BalancerConnection[] hotGroup) {
        BalancerConnection best = null;
        int bestDeadline = Integer.MAX_VALUE;
        for (int i = 0; i < hotGroup.length; i++) {
            BalancerConnection candidate = hotGroup[i];
            if (!candidate.canAccept(item)) {
                continue;
            }
            int deadline = candidate.projectedDeadline(item.cost());
            if (best == null || deadline < bestDeadline) {
                best = candidate;
                bestDeadline = deadline;
            }
        }
        return best;
    }
}
