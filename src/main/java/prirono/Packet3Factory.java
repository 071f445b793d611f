/*
 * Socket creator for the rpacket3 format. New channels are TCP-like connections with a null final
 * argument, and frames are written and read through Packet with format number 3.
 */
package prirono;

import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public class Packet3Factory implements SocketCreator
{
	
	Packet3Factory( )
	{
		//This space intentionally left blank
	}
	
	public Selectable newChannel( PacketListener logger , String logMarker , Settings s , short channelId )
	{
		return new TcpLikeConnection( logger , logMarker , s , channelId , null );
	}
	

	public void writeFrame( BaseItem e , OctoBuffer dbm )
	{
		// The cast requires every item written through this factory to be a Packet.
		Packet.write( (short)3 , (Packet)e , dbm );
	}
	

	public BaseItem readFrame( DataReader dbm , HostPort2 src , HostPort2 dst ) throws ContextException
	{
		return Packet.read( (short)3 , dbm , src , dst );
	}

	
	public String getFormatName()
	{
		return "rpacket3";
	}
}
