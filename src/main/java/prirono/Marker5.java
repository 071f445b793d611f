/*
 * Marker interface that adds no members of its own to MarkerBase.
 */
package prirono;

public interface Marker5 extends MarkerBase {
}
