/*
 * Runnable that stops the packet's delegate if one is set when it runs.
 */
package prirono;

public class FlushTask3 implements Runnable
{
	final SocketAddressPacket owner;
	FlushTask3(SocketAddressPacket packet)
	{
		owner = packet;
	}
	public void run()
	{
		if ( owner.delegate != null )
			owner.delegate.stop();
	}
}
