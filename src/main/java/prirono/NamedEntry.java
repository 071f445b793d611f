/*
 * Marker3 subtype whose name field is always null.
 */
package prirono;

public final class NamedEntry extends Marker3 {
    public final String name = null;
}
