/*
 * Marker interface extending StreamControl; declares no methods of its own.
 */
package prirono;

public interface HttpStream2 extends prirono.syncexec2.StreamControl {
}
