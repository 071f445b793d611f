/*
 * Opens datagram channels to peers, setting two flags from values computed from XML and a variant.
 * run shuts the connector down: open then throws and closeCallbacks is closed. Both methods
 * synchronize on this object.
 */
package prirono;

import java.net.SocketException;

import prirono.util.xml.XmlNodeBase;

public final class SocketConnector implements SocketOpener {
	private boolean shutdown;
	private final CloseCallbacks closeCallbacks = new CloseCallbacks();
	private int[] offsets;

	public SocketConnector(XmlNodeBase xml, int variant) {
		offsets = SocketBufferSizes.compute(variant, xml);
	}

	public synchronized Channel3 open(HostPort2 peer, boolean feedsUpstream) throws SocketException {
		if (shutdown) throw new SocketException("shutdown");
		Channel3 channel = new DatagramConnection(closeCallbacks, peer, feedsUpstream);
		channel.setFlag(true, offsets[0]);
		channel.setFlag(false, offsets[1]);
		return channel;
	}

	public synchronized void run() {
		shutdown = true;
		closeCallbacks.close();
	}
}
