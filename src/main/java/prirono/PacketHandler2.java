/*
 * Interface that receives a packet's CompoundName together with its TimedValue.
 */
package prirono;

public interface PacketHandler2
{
    public void handle(CompoundName packetName, TimedValue o);
}
