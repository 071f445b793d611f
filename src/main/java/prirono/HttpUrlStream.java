package prirono;

import prirono.syncexec2.ShutdownTarget;
import prirono.util.ContextException;

/**
 * One HTTP request sent on an outgoing HTTP connection (its carrier): it connects to the request's
 * host, or to the proxy of its options, sends the request and ends with the response. A carrier
 * that closes while recycled is replaced by a new connection to the same address.
 */
public final class HttpUrlStream extends HttpLoaderBase {

	/**
	 * Where the request goes.
	 */
	static final class Target {
		/**
		 * The stream address connected to.
		 */
		ComponentMapper address;
	}

	/**
	 * Runs when the connect of a request's carrier has finished.
	 */
	static final class ConnectedTask implements Runnable {
		private final HttpUrlStream stream;
		private final ConnectingStream connecting;
		private final ComponentMapper address;

		ConnectedTask(HttpUrlStream stream, ConnectingStream connecting, ComponentMapper address) {
			this.stream = stream;
			this.connecting = connecting;
			this.address = address;
		}

		public void run() {
			onConnected(stream, connecting, address);
		}
	}

	final SocketSystem system;

	final ConnectOptions options;

	private HttpRequestHeader request;

	final Target state = new Target();

	/**
	 * Run once the response has arrived.
	 */
	Runnable onConnect = null;

	/**
	 * The connection the request is sent on.
	 */
	OutgoingHttpConnection carrier = null;

	/**
	 * Whether the response has been taken.
	 */
	boolean finished = false;

	/**
	 * Whether the carrier came from a pool of idle connections.
	 */
	boolean recycled = false;

	/**
	 * Whether the carrier may be kept after the response.
	 */
	boolean keepAlive = true;

	public HttpUrlStream(SocketSystem system, ConnectOptions options, HttpRequestHeader request) {
		this(system, options, null, request);
	}

	public HttpUrlStream(SocketSystem system, ConnectOptions options, HttpAddress url, HttpRequestHeader request) {
		super(system.component, url);
		this.system = system;
		this.options = options;
		this.request = request;
	}

	protected void onStart() {
		if (state.address == null) {
			try {
				state.address = new TcpAddress2(new HostPort2(new HostPort(80, request.getHost())));
			} catch (ContextException e) {
				Log.log(e, "Bad host in " + request.getFile(), 12, "HTTPstack");
				failWithStatus(40017);
				return;
			}
		}
		connectTo(this, state.address);
	}

	/**
	 * The response has arrived on the carrier.
	 */
	void handleReply(HttpResponseHeader reply) {
		if (finished) return;
		finished = true;
		response = reply;
		request = null;
		keepAlive = reply.isKeepAlive();
		if (onConnect != null) onConnect.run();
		finish(prirono.syncexec2.Signal.OK);
	}

	/**
	 * Connects to the address and sends the request once connected.
	 */
	static void connectTo(HttpUrlStream stream, ComponentMapper address) {
		if (stream.isShutdown()) return;
		ConnectingStream connecting = address.createSession(stream.system, stream.options, null);
		stream.attachChild(connecting);
		connecting.whenDone(new ConnectedTask(stream, connecting, address));
	}

	/**
	 * The connect to the address finished.
	 */
	static void onConnected(HttpUrlStream stream, ConnectingStream connecting, ComponentMapper address) {
		if (stream.isShutdown()) return;
		if (connecting.getStream() == null) {
			failFrom(stream, connecting, "connect");
			return;
		}
		stream.carrier = new OutgoingHttpConnection(connecting, address);
		stream.attachChild(stream.carrier);
		stream.carrier.attachStream(stream);
		stream.carrier.writeRequest(stream.request);
	}

	/**
	 * The request still waiting for its response, or null.
	 */
	static HttpRequestHeader getPendingRequest(HttpUrlStream stream) {
		return stream.finished ? null : stream.request;
	}

	static void failFrom(HttpUrlStream stream, ShutdownTarget cause, String phase) {
		stream.shutdownWithStatusOf(cause, phase);
	}

	/**
	 * Connects again to the address of a carrier that closed.
	 */
	static void reconnect(HttpUrlStream stream, ComponentMapper address) {
		stream.recycled = false;
		stream.state.address = address;
		connectTo(stream, address);
	}

	public String getUrlText() {
		return request == null ? String.valueOf(url) : "http://" + request.getHost() + request.getFile();
	}

	public String toString() {
		return "HTTP request " + getUrlText();
	}
}
