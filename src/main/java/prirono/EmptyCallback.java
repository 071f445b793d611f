package prirono;

/**
 * An empty implementation of Resource.
 */
public final class EmptyCallback implements prirono.util.Resource {
}
