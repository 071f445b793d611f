/*
 * Marker subtype of Payload that adds no methods.
 */
package prirono;

public interface Sendable extends Payload {
}
