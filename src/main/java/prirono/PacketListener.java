/*
 * A clock that is also notified of received items and changed counts.
 */
package prirono;

public interface PacketListener extends Clock
{

	void packetReceived( BaseItem b );

	void countsChanged( int i , int j );

}
