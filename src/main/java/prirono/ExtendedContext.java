/*
 * Extends PacketHandler without declaring any further methods of its own.
 */
package prirono;

public interface ExtendedContext extends PacketHandler {
}
