/*
 * Empty interface with no methods; implementing it only tags a type.
 */
package prirono;

public interface Marker { }
