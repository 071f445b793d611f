/*
 * Packet handler that can also report whether it is ready.
 */
package prirono;

public interface StatusCheck extends PacketHandler {
    public boolean isReady();
}
