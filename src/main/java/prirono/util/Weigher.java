package prirono.util;

/**
 * Computes a weight for a target.
 */
public interface Weigher {
    /**
     * @param target the target to weigh
     * @return the weight of the target
     */
    int weigh(ByteWriter target);
}
