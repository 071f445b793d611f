package prirono;

/**
 * The balancer state of a SplitBalancer: it belongs to that balancer and the pipes of its socket.
 */
public final class SplitBalancerState extends BalancerState {

    final SplitBalancer owner;

    SplitBalancerState(SplitBalancer owner) {
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "state of " + this.owner;
    }
}
