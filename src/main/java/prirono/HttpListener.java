package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.Completable;
import prirono.util.OctoBuffer;

/**
 * The listener of an HTTP stream address: HTTP requests arriving at its address each open a stream
 * that is handed to its receiver. It also numbers the channel names it is asked about.
 */
public final class HttpListener extends Acceptor implements ChannelRegistry {

	final HttpStreamTransport transport;

	/**
	 * The HTTP address listened on.
	 */
	final HttpAddress address;

	private final HashMap channelIds = new HashMap();

	HttpListener(HttpStreamTransport transport, SocketSystem system, HttpAddress address) {
		super(system, transport);
		this.transport = transport;
		this.address = address;
	}

	/**
	 * Keeps the handle that listens at the HTTP level as a child of this listener.
	 */
	void register(Completable base, String name, boolean waiting) {
		attach(base, name, waiting);
	}

	/**
	 * Gets the id of a channel name; a name asked about first gets the next free id.
	 */
	public int lookupId(String name) {
		synchronized (channelIds) {
			Integer id = (Integer) channelIds.get(name);
			if (id == null) {
				id = Integer.valueOf(channelIds.size() + 1);
				channelIds.put(name, id);
			}
			return id.intValue();
		}
	}

	/**
	 * Opens the stream of an arriving request and hands it on.
	 */
	public void onValue(HttpRequest request) {
		handle(null, request.newResponse(new OctoBuffer()));
	}
}
