package prirono;

/**
 * Marks a component that prefixed packets are dispatched to.
 */
public interface PacketTarget {
}
