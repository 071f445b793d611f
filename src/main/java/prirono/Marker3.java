package prirono;

/**
 * Base class with no members, used only for tagging its subclasses.
 */
public abstract class Marker3 {
}
