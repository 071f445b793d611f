/*
 * Channels are TcpLikeConnection instances, and both frame directions use the same 0x02 tag, so
 * readFrame accepts what writeFrame produces.
 */
package prirono;

import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/* The V2 packet format ("rpacket2")
*/
public class PacketFactoryV2 implements SocketCreator {
	PacketFactoryV2() {}
	public Selectable newChannel(PacketListener listener, String login, Settings settings, short flags) {
		return new TcpLikeConnection(listener, login, settings, flags, null);
	} 
	public void writeFrame(BaseItem packet, OctoBuffer sink) {
		// Because of the cast, only Packet instances can be written; any other BaseItem throws
		// ClassCastException.
		Packet.write((short)0x02, (Packet)packet, sink);
	}
	public BaseItem readFrame(DataReader packet, HostPort2 fromAddress, HostPort2 toAddress) throws ContextException {
		return Packet.read((short)0x02, packet, fromAddress, toAddress);
	}
  	public String getFormatName() {
		return "rpacket2";
	} 
}
