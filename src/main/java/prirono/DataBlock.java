package prirono;

/**
 * A balancer work item that carries data: the connection that gets it sends it.
 */
public abstract class DataBlock extends BlockBase {

    protected DataBlock() {
    }

    /**
     * Hands the block to the connection that sends it.
     */
    abstract void attach(BalancerConnection connection);
}
