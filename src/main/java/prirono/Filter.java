package prirono;

/**
 * Marks a filter an HTTP loader passes its request through.
 */
public interface Filter {
}
