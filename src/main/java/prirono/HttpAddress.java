package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.Finishable;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.OctoBuffer;
import prirono.util.RunnableFactory;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * An HTTP address: a path on an HTTP server, reached through a stream address (TCP, or SSL over
 * TCP), with the host name sent in requests. An address given only by host name and port is
 * "plain": its stream address is made from the name when it is connected.
 */
public final class HttpAddress extends ConfigNode {

	/**
	 * The stream address the HTTP runs on, or null for a plain address.
	 */
	public final ComponentMapper connection;

	/**
	 * The same as connection.
	 */
	public final ComponentMapper address;

	/**
	 * The host: the host name, or the address of the stream address.
	 */
	public final String host;

	/**
	 * The host name sent in requests, or null to send the address.
	 */
	public final String hostName;

	/**
	 * The path, e.g. "/octodir".
	 */
	public final String path;

	/**
	 * The path put in front of request files; the same as path.
	 */
	public final String tag;

	public final int port;

	public final boolean secure;

	/**
	 * Delay flags: 16 no read delay, 32 no write delay.
	 */
	public final int flags;

	/**
	 * The address as URL text, e.g. "http://host:80/path".
	 */
	public final String endpoint;

	/**
	 * The connect options to use, or null for the system's.
	 */
	public final ConnectOptions options;

	/**
	 * The credentials for an authenticating proxy, or null.
	 */
	public final prirono.platform2.SessionProvider credentials;

	private HttpAddress(ComponentMapper connection, String host, String hostName, String path, int port,
			boolean secure, int flags, String endpoint, ConnectOptions options,
			prirono.platform2.SessionProvider credentials) {
		super(null);
		this.connection = connection;
		this.address = connection;
		this.host = host;
		this.hostName = hostName;
		this.path = path == null ? "" : path;
		this.tag = this.path;
		this.port = port;
		this.secure = secure;
		this.flags = flags;
		this.options = options;
		this.credentials = credentials;
		this.endpoint = endpoint != null ? endpoint
				: (secure ? "https://" : "http://") + HostPort.withBracketsIfIpv6(host) + ":" + port + this.path;
	}

	/**
	 * An address on a stream address.
	 *
	 * @param hostName the host name to send, or null
	 * @param flags    delay flags
	 */
	public HttpAddress(ComponentMapper connection, String path, String hostName, int flags) {
		this(connection, hostOf(connection, hostName), hostName, path, portOf(connection),
				connection instanceof SslAddress, flags, null, null, null);
	}

	/**
	 * An address on the TCP address of a host and port.
	 */
	public HttpAddress(HostPort2 server, String path, String hostName, int flags) {
		this(new TcpAddress2(server), path, hostName, flags);
	}

	/**
	 * A plain address: host name, path, port and whether it is HTTPS.
	 */
	public HttpAddress(String host, String path, int port, boolean secure) {
		this(null, host, host, path, port, secure, 0, null, null, null);
	}

	/**
	 * An address on the TCP address of a host and port, with its URL text.
	 */
	public HttpAddress(HostPort2 server, String path, String url) {
		this(new TcpAddress2(server), server.getHostString(), null, path, server.getPort(), false, 0, url, null,
				null);
	}

	/**
	 * The address as it is connected through a stream address found for it.
	 */
	public HttpAddress(ComponentMapper connection, ConnectOptions options, HttpAddress original,
			prirono.platform2.SessionProvider credentials, String url) {
		this(connection, original.host, original.hostName, original.path, original.port, original.secure,
				original.flags, url != null ? url : original.endpoint, options, credentials);
	}

	private static String hostOf(ComponentMapper connection, String hostName) {
		if (hostName != null) return hostName;
		HostPort2 hp = socketAddressOf(connection);
		return hp == null ? String.valueOf(connection) : hp.getHostString();
	}

	private static int portOf(ComponentMapper connection) {
		HostPort2 hp = socketAddressOf(connection);
		if (hp != null) return hp.getPort();
		return connection instanceof SslAddress ? 443 : 80;
	}

	private static HostPort2 socketAddressOf(ComponentMapper connection) {
		if (connection instanceof TcpAddress2) return ((TcpAddress2) connection).endpoint;
		if (connection instanceof SslAddress && ((SslAddress) connection).inner instanceof TcpAddress2)
			return ((TcpAddress2) ((SslAddress) connection).inner).endpoint;
		return null;
	}

	/**
	 * The addresses of a resolved host name, one per address, on port 80.
	 */
	public static HttpAddress[] fromResolver(prirono.syncexec2.HostResolver resolver, String hostName) {
		Address[] found = resolver.getAddresses();
		HttpAddress[] result = new HttpAddress[found.length];
		for (int i = 0; i < found.length; i++) {
			result[i] = new HttpAddress(new HostPort2(found[i], 80), "/", hostName, 0);
		}
		return result;
	}

	/**
	 * @return true if the address has a host name of its own
	 */
	public boolean hasHostName() {
		return hostName != null;
	}

	/**
	 * @return true if the address is given only by host name and port
	 */
	public boolean isPlain() {
		return connection == null;
	}

	public HttpAddress copy() {
		return new HttpAddress(connection, host, hostName, path, port, secure, flags, endpoint, options, credentials);
	}

	/**
	 * The same address with another path.
	 */
	public HttpAddress withPath(String newPath) {
		return new HttpAddress(connection, host, hostName, newPath, port, secure, flags, null, options, credentials);
	}

	/**
	 * The address of another URL path on the same server.
	 */
	public HttpAddress open(String url) {
		String p = url;
		int scheme = p.indexOf("://");
		if (scheme >= 0) {
			int slash = p.indexOf('/', scheme + 3);
			p = slash >= 0 ? p.substring(slash) : "/";
		}
		return withPath(p);
	}

	/**
	 * Makes the loader of a request to this address.
	 */
	public HttpLoaderBase open(SocketSystem system, ConnectOptions connectOptions, HttpRequestHeader request) {
		HttpUrlStream loader = new HttpUrlStream(system, connectOptions, this, request);
		loader.state.address = connection;
		return loader;
	}

	/**
	 * A request of an HTTP/1.1 stream at this address: its file is taken below the path of the
	 * address, and it connects to the server itself when started.
	 */
	public StreamComponent createRequest(SyncTSComponent component, HttpRequestHeader request) {
		request.setFile(path + request.getFile());
		final SocketSystem system = component.getSocketSystem();
		ConnectOptions connectOptions = options;
		try {
			connectOptions = optionsFor(system, baseMapper());
		} catch (ContextException e) {
			// connect fails the request for the bad host
		}
		return new StreamComponent(component, system, this, connectOptions, request);
	}

	/**
	 * The upload of an HTTP/1.1 stream at this address: a POST to the path of the address that
	 * carries all the data taken from the source; an upload without data ends the stream.
	 */
	public HttpLoaderBase createWriter(SyncTSComponent component, OctoBuffer source) {
		final HttpRequestHeader req = new HttpRequestHeader();
		req.setMethod("POST");
		req.setProtocol("HTTP/1.1");
		req.setHeader(HeaderName.CACHE_CONTROL, "no-cache");
		req.setContentType("application/octet-stream");
		req.setHost(hostName != null ? hostName : host);
		req.setFile(path);
		final OctoBuffer body = new OctoBuffer();
		body.readTo(source);
		req.setBodyStream(body);
		final SocketSystem system = component.getSocketSystem();
		ComponentMapper base = null;
		try {
			base = baseMapper();
		} catch (ContextException e) {
			// The loader finds the server from the request's host itself, and fails if it cannot.
		}
		final HttpUrlStream loader = new HttpUrlStream(system, base == null ? options : optionsFor(system, base), this, req);
		loader.state.address = base;
		return loader;
	}

	/**
	 * Connects to the server of this address.
	 */
	public DigestAuthConnection connect(SocketSystem system, ConnectOptions connectOptions, HttpRequestHeader request) {
		DigestAuthConnection result = new DigestAuthConnection(system.component, this);
		ComponentMapper base;
		try {
			base = baseMapper();
		} catch (ContextException e) {
			result.fail(40017);
			return result;
		}
		connectThrough(system, this, result, base, connectOptions, null);
		return result;
	}

	/**
	 * The stream address the server is connected through: the one of this address, or the TCP
	 * address of its host and port.
	 */
	private ComponentMapper baseMapper() throws ContextException {
		return connection != null ? connection : new TcpAddress2(new HostPort2(new HostPort(port, host)));
	}

	/**
	 * The connect options of this address, or those the system's routes give for the base.
	 */
	private ConnectOptions optionsFor(SocketSystem system, ComponentMapper base) {
		return options != null ? options : system.getRouteTable().resolve(base);
	}

	/**
	 * Opens a request to the server; the same as connect.
	 */
	public DigestAuthConnection openRequest(SocketSystem system, ConnectOptions connectOptions, HttpRequestHeader request) {
		return connect(system, connectOptions, request);
	}

	/**
	 * Connects to the server through a stream address; the connect ends with the stream.
	 */
	public static void connectThrough(HttpAddress owner, DigestAuthConnection callback, ComponentMapper base,
			ConnectOptions connectOptions, OctoBuffer buffer) {
		connectThrough(callback.getComponent().getSocketSystem(), owner, callback, base, connectOptions, buffer);
	}

	private static void connectThrough(SocketSystem system, HttpAddress owner, DigestAuthConnection callback,
			ComponentMapper base, ConnectOptions connectOptions, OctoBuffer buffer) {
		ConnectingStream stream = base.createSession(system, connectOptions, buffer);
		stream.whenDone(new TcpConnectTask(owner, callback, stream));
	}

	/**
	 * Listens at this address; requests arriving at it go to the registry.
	 */
	public ConnectionHandle listen(SocketSystem system, ChannelRegistry registry) {
		ServiceListener listener = HttpDispatcher.bind(system, this, null);
		listener.setRegistry(registry);
		return listener;
	}

	/**
	 * The same as listen.
	 */
	public ConnectionHandle createWith(SocketSystem system, ChannelRegistry registry) {
		return listen(system, registry);
	}

	/**
	 * Listens at this address for the channel; the result closes the listening again.
	 */
	public Runnable register(SocketSystem system, ChannelRegistry channel) {
		return RunnableFactory.wrap((Finishable) listen(system, channel));
	}

	public int getPriority() {
		return secure ? 20 : 10;
	}

	/**
	 * Appends the URL text of the address.
	 */
	public TextAppender describe(TextAppender out) {
		return out.appendText(endpoint);
	}

	public TextAppender renderTo(TextAppender out) {
		return out.appendText(endpoint);
	}

	public ConfigNode getParent() {
		return connection;
	}

	public int getKind() {
		return 7;
	}

	protected boolean isValidValue(Object o) {
		if (!(o instanceof HttpAddress)) return false;
		HttpAddress other = (HttpAddress) o;
		return port == other.port && secure == other.secure && path.equals(other.path)
				&& host.equalsIgnoreCase(other.host)
				&& (connection == null ? other.connection == null : connection.equals(other.connection));
	}

	public int hashCode() {
		return host.toLowerCase().hashCode() * 31 + path.hashCode() * 7 + port + (secure ? 1 : 0);
	}

	public ConfigNode withParameter(TransformContext context) {
		return this;
	}

	protected XmlNode fromMap(HashMap attributes) {
		attributes.put("url", endpoint);
		if (hostName != null) attributes.put("host", hostName);
		XmlNode node = new XmlNode("http", attributes);
		if (connection != null) node.addChild(connection.toXmlNode());
		return node;
	}
}
