package prirono;

import prirono.collections.util.InsertionOrderSet;
import prirono.util.ByteUtils;
import prirono.util.OctoBuffer;

/**
 * Handles incoming HTTP requests that open tunnel sessions, giving each session an ID and passing
 * it to the acceptor. A client that announces the client-ID header gets a fresh number from a
 * counter started at a random value. Otherwise the ID is the request path without its first
 * character, and empty or previously seen IDs are refused with not found.
 */
public class SocksHeaderHandler implements ChannelRegistry {
	private long nextId;
	private final InsertionOrderSet ids;
	final Http10Transport owner;
	private final SocketSystem address;
	private final Acceptor target;

	SocksHeaderHandler(Http10Transport owner,
			SocketSystem address, Acceptor target) {
		this.owner = owner;
		this.address = address;
		this.target = target;
		nextId = ByteUtils.random.nextInt();
		ids = new InsertionOrderSet();
	}

	private String takeNextId() {
		return Long.toString(nextId++);
	}

	public void onValue(HttpRequest req) {
		HttpRequestHeader rh = req.getSession();
		Log.log(owner + ": received header\n" + rh
				+ "\nfrom client", 15, "socksys");
		String socksConnect = rh
				.getHeader(Http10Transport.acceptHeader);
		// For the path "/42" the ID is "42".
		String id = req.getPath().substring(1);
		if (socksConnect != null
				&& socksConnect.contains(Http10Transport.clientIdHeader.toString())) {
			id = takeNextId();
		} else if (id.length() < 1 || isDuplicate(id)) {
			Log.log(
					"Attempting to bind ID "
							+ id
							+ ", which is empty or duplicate. Header is "
							+ rh + "\n------------", 10, "http10str");
			req.notFound();
			return;
		}
			
		ConnectionContext2 reply = req.newResponse(new OctoBuffer());
		SocksSession socksSession = new SocksSession(owner,
				address, owner.url, reply, rh.getFile(), id);
		target.handle(null, socksSession);
	}

	private boolean isDuplicate(String id) {
		// Adding also records the ID: the first sighting is stored and accepted, and later ones
		// fail the add. Generated IDs never enter this set.
		return !ids.add(id);
	}

	public int lookupId(String id) {
		return 4194304;
	}
}
