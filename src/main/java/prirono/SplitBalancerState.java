package prirono;

/**
 * The balancer state of a SplitBalancer: it belongs to that balancer and the pipes of its socket.
 */
public final class SplitBalancerState extends BlockBase {

    final SplitBalancer owner;

    SplitBalancerState(SplitBalancer owner) {
        this.owner = owner;
    }

    /**
     * The state carries no data of its own, so it is ready once the balancer completed it.
     */
    @Override
    boolean isReady() {
        return this.completed;
    }

    /**
     * Every state costs one send slot.
     */
    @Override
    int cost() {
        return 1;
    }

    @Override
    public String toString() {
        return "state of " + this.owner;
    }
}
