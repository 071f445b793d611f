package prirono;

/**
 * Marker for classes that only create objects, such as prirono.util.ComponentFactory.
 */
public interface Factory {
}
