package prirono;

/**
 * Marker for the object a Balancer may keep as its handler.
 */
public interface Constants {
}
