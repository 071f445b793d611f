/*
 * Combines the SocketComponent and ChildRegistry contracts into one type, adding no members of its
 * own.
 */
package prirono;

import prirono.syncexec2.ChildRegistry;

public interface SocketEventHandler extends SocketComponent, ChildRegistry {
}
