/*
 * Connection handle that takes a packet handler and exposes its channel.
 */
package prirono;

public interface Listener extends ConnectionHandle {
	void setListener(PacketHandler callback);
	ComponentMapper getChannel();
}
