/*
 * Forwards everything to the delegate except createPacket, which wraps the delegate's new channel
 * in a TcpCoreStream with a null second argument. Frame writing, frame reading and the protocol
 * name come straight from the delegate.
 */
package prirono;

import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/* Adapts a SocketCreator to the PacketProtocol interface; channels are wrapped in a TcpCoreStream, everything else is delegated.
*/
public class PacketFactoryAdapter implements PacketProtocol {
	private final SocketCreator delegate;
	PacketFactoryAdapter(SocketCreator delegate) {
		this.delegate = delegate;
	}
	public Channel2 createPacket(PacketListener listener, String login, Settings settings, short flags) {
		return new TcpCoreStream(delegate.newChannel(listener, login, settings, flags), null);
	} 
  	public void writeFrame(BaseItem packet, OctoBuffer sink) {
		delegate.writeFrame(packet, sink);
	} 
	public BaseItem readFrame(DataReader packet, HostPort2 fromAddress, HostPort2 toAddress) throws ContextException {
		return delegate.readFrame(packet, fromAddress, toAddress);
	} 
	public String getProtocolName() {
		// The delegate's format name serves as this interface's protocol name.
		return delegate.getFormatName();
	} 
}
