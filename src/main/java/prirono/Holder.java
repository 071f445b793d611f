package prirono;

/**
 * Marker for the object a Balancer may keep as its selector.
 */
public interface Holder {
}
