package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.RunnableFactory;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;
import java.util.concurrent.atomic.AtomicLong;

/** Stream transport that opens sessions with HTTP/1.0 POST requests to an {@link HttpAddress}. */
 public final class Http10Transport extends ComponentMapper {
	 
 // Constants:

	/** Name of the client-ID header. */
final static HeaderName clientIdHeader = HeaderName.intern("octo-http10-clientid");

	/** Header telling the server which headers the client accepts. */
final static HeaderName acceptHeader = HeaderName.intern("octo-accept");

	// Fields:

protected HttpAddress url;

// Constructors:

public Http10Transport(HttpAddress url) { this(url.copy(), null); }

/**
 * Takes the address as given, while the public constructor passes a copy; withProperties uses this
 * to build a variant without copying again.
 */
private Http10Transport(HttpAddress url, MapCollection copy) { super(copy); this.url = url; }

// Transport methods:

private static final AtomicLong lastClientId = new AtomicLong();

/** Client ID made from the current wall clock time, moved ahead where needed so that no two are equal. */
private String newClientId() {
  final long now = SystemClock3.wallClockMillis();
  while (true) {
    final long prev = lastClientId.get();
    final long next = Math.max(now, prev + 1);
    if (lastClientId.compareAndSet(prev, next)) return Long.toString(next);
  }
}

	
    
/**
 * The returned stream is handed back at once; the session is set up when ConnectTask3 runs on the
 * request's result.
 */
@Override public ConnectingStream createSession(final SocketSystem system, final ConnectOptions options, final OctoBuffer history) {
  if (system.system.config.logEnabled) Log.log("Connect: " + this, 15, "socksys");
  final ConnectingStream result = new ConnectingStream(system, this);
  // The client ID is the wall clock in milliseconds, moved ahead when needed so that each
  // session gets a distinct ID.
  final String clientId = newClientId();

  final HttpRequestHeader req = new HttpRequestHeader();
  req.setMethod("POST");
  req.setHeader(HeaderName.CACHE_CONTROL, "no-cache");
  // Tells the server that the client accepts the client-ID header.
  req.setHeader(acceptHeader, clientIdHeader.toString());
  req.setProtocol("HTTP/1.0");

  // Determine the file name.
  req.setFile("/init/" + clientId);
  // With history the body is streamed from it; without, Content-Length is set to zero so the POST
  // still carries a valid length.
  if (history != null) {
    req.setBodyStream(history);
  } else {
    // No body to send.
    req.setContentLength(0L);
  }
  Log.log("Connect (" + clientId + "): " + this +
          ", sending POST message with Content-Length " + req.getBodyLength(), 15, "socksys");

  // Shutting the result down is wired to the connection's notifier, so the request ends with the
  // stream.
  final DigestAuthConnection l = url.connect(system, options, req);
  result.registerRunnable(RunnableFactory.fromNotifier(l));
  l.setOnResult(new ConnectTask3(this, result, l, options, clientId));
  return result;
}

@Override public Listener createBase(final SocketSystem system) {
  if (system.system.config.logEnabled) Log.log("Listen: " + this, 15, "socksys");
  final Acceptor result = new Acceptor(system, this);
  // Listens under the transport's path plus "/init", the path that createSession posts to.
  result.attach(new HttpAddress(url.host,
                                url.path + "/init",
                                url.port, url.secure).
                  listen(system, new SocksHeaderHandler(this, system, result)), "base-http", false);
  return result;
}
    
// ComponentMapper methods:

@Override public final ComponentMapper withProperties(final TransformContext context) {
  final HttpAddress u = context.transformAddress(url);
  final MapCollection c = context.computeMap(this);
  // Returns this object when neither the address nor the map changed, so callers can compare by
  // reference.
  return u == url && c == properties? this: new Http10Transport(u, c);
}

@Override protected final boolean isValidValue(final Object that) {
  return (that instanceof Http10Transport)? url.equals(((Http10Transport) that).url): false;
}

/**
 * The constant is mixed in so that this mapper hashes apart from its bare address.
 */
@Override public final int hashCode() { return url.hashCode() ^ 0x124937; }

// Component methods:

@Override public final ConfigNode getParent() { return url; }
/**
 * Ranked 300 above its address; PriorityComparator sorts lower values first.
 */
@Override public final int getPriority() { return url.getPriority() + 300; }

public final TextAppender renderTo(final TextAppender b) { return url.appendTo(b).appendText(":http10"); }

@Override public final int getKind() { return url.getKind(); }

@Override public final ConfigNode withParameter(final TransformContext context) { return withProperties(context); }

@Override protected final XmlNode fromMap(final HashMap env) {
  final XmlNode xml1 = url.toXmlNode();
  // The name is compared by reference, so this relies on getName3 returning an interned string.
  if (env.isEmpty() && xml1.getName3() == "http") {
    xml1.setName("http10stream");
    return xml1;
  } else {
    final CircularList children = new CircularList();
    children.add(xml1);
    return new XmlNode("http10stream", env, children);
  }
}
}
