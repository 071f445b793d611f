package prirono;

/**
 * Marks address nodes that carry a type of their own.
 */
public interface TypedNode {
}
