/*
 * Routes incoming HTTP requests on one bound address to ServiceListener handlers registered under
 * path prefixes. bind, holding the server's httpLock, finds or creates the dispatcher for an
 * address in httpStreams and registers a handler whose prefix cannot overlap any other. serve and
 * reuse start a ConnectionOperation for each connection and attach a DispatchTimeout to it, and
 * resolveHandler maps each request to a handler and splits its path. When unregister removes the
 * last handler, an AbortTimeout is run. Shutting down detaches all handlers and cancels them. The
 * handlers map is guarded by handlersLock, always taken after httpLock when both are held.
 */
package prirono;

import prirono.collections.util.Collection;
import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.syncexec2.Completable;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.ConnectionOperation;
import prirono.syncexec2.HttpSession;
import prirono.syncexec2.Reasons;
import prirono.util.OctoBuffer;

public final class HttpDispatcher extends ConnectionComponent {
  public static final int[] knownPorts = { 17231, 17477, 18245, 18501, 20304, 20545, 20559, 20565, };

  private final Context server;
  private final SocketSystem owner;
  private final ComponentMapper binding;
  private final HashMap handlers = new HashMap();
  private final Waitable handlersLock = Waitable.create(this);
  private static final DispatchHelper SHARED_HELPER = new DefaultDispatchHelper();

  HttpDispatcher(SocketSystem ss, ComponentMapper binding) {
    super(ss.component);
    this.server = ss.system;
    this.owner = ss;
    this.binding = binding;
    // Wildcard addresses fail an assertion before any binding is made.
    if (binding.isWildcard())
      Assert.check(false, binding.describe() + ": wildcard HTTP baseaddresses are not supported");
    PrefixDispatcher.bind(ss, binding, knownPorts, this);
  }

  @Override
  protected void updateEndpoint(ConfigNode cna) {}

  public boolean isActive() { return true; }

  @Override
  protected Object adjustShutdownResult(int status, Object obj) {
    // Handlers are taken out, and the dispatcher is dropped from httpStreams, before the status is
    // stored; each detached handler is then cancelled with a reason built from this dispatcher's
    // state.
    ServiceListener[] detachedHandlers = detachHandlers(false);
    Object rv = super.adjustShutdownResult(status, obj);
    storeStatus(status, rv);
    if ((detachedHandlers != null) && (detachedHandlers.length != 0)) {
      CompletionResult r = Reasons.reasonFromStateText(this, "http-dispatch");
      for (int i=0; i < detachedHandlers.length; i++)
        detachedHandlers[i].cancel(r);
    }
    return rv;
  }

  public void serve(OctoBuffer data, ConnectionContext2 conn) {
    conn.setAttribute(2, Boolean.TRUE);
    ConnectionOperation op = new ConnectionOperation(conn, true);
    // Bytes already read from the connection are fed before start; the operation is given 7000 to
    // finish.
    if (data != null)
      op.feed(data);
    op.start();
    op.getComponent().registerOperation(op);
    awaitCompletion(op, false, 7000);
  }

  /**
   * Takes back a connection kept alive after a reply: the next request on it is served like one
   * on a new connection, input already read included, and waited for at most timeoutMs.
   */
  void reuse(HttpSession session, boolean resubmitSilently, int timeoutMs) {
    final OctoBuffer pending = new OctoBuffer();
    final DataChannel connection = session.openStream(pending);
    final ConnectionOperation op = new ConnectionOperation(connection, true);
    // Fed only when openStream left bytes in pending.
    if (!pending.isEmpty())
      op.feed(pending);
    op.start();
    op.getComponent().registerOperation(op);
    awaitCompletion(op, resubmitSilently, timeoutMs);
  }

  void awaitCompletion(ConnectionOperation op, boolean resubmitSilently, int timeoutMs) {
    // An operation that already finished gets no timeout.
    if (op.isAlive())
      new DispatchTimeout(this, op).schedule(timeoutMs);
  }

  /**
   * Fills related[0] with the matched prefix and related[1] with the rest of the path.
   */
  private ServiceListener resolveHandler(HttpRequestHeader request, String[] related) {
    String path = request.getFile();
    int plen = path.indexOf('/');
    Object registered;

    synchronized (handlersLock) {
      // A path not starting with '/' goes whole to a ":" handler if one exists.
      if (plen != 0) {
        registered = this.handlers.get(":");
        if (registered instanceof ServiceListener) {
          related[0] = "";
          related[1] = path;
          return (ServiceListener) registered;
        }
        // absolute URI: move the host into the Host header and keep only the path
        if (path.startsWith("http://") || path.startsWith("https://")) {
          int ash = path.indexOf('/', plen + 2);
          Log.log("Converting incoming absoluteURI " + path, 15, "socksys");
          if (ash >= 0) {
            request.setHeader(HeaderName.HOST, path.substring(plen + 2, ash));
            path = path.substring(ash);
          } else {
            request.setHeader(HeaderName.HOST, path.substring(plen + 2));
            path = "/";
          }
          request.setFile(path);
          plen = 0;
        }
      }

      // Prefixes are tried from the shortest up: for "/a/b" that is "", then "/a" with rest "/b",
      // and finally the whole path below with rest "".
      while (plen >= 0) {
        registered = this.handlers.get(related[0] = path.substring(0, plen));
        if (registered instanceof ServiceListener) {
          related[1] = path.substring(plen);
          return (ServiceListener) registered;
        }
        plen = path.indexOf('/', plen + 1);
      } // while

      registered = this.handlers.get(related[0] = path);
      if (registered instanceof ServiceListener) {
        related[1] = "";
        return (ServiceListener) registered;
      }

      related[0] = "";
      related[1] = path;

      // Unmatched requests go to the configured reconfig404handler attribute, or else to a "?"
      // handler.
      registered = this.server.settings.getAttribute("reconfig404handler");
      if (null == registered)
        registered = this.handlers.get("?");
      if ((registered instanceof ServiceListener))
        return (ServiceListener) registered;
    } // synchronized (handlersLock)
    return null;
  }

  public static String findBoundPrefix(Collection dcor, String baseurl) {
    // First checks baseurl and each prefix of it ending before a '/', down to ""; then any key
    // lying under baseurl + '/'. A match either way means the two paths overlap.
    for (int p = baseurl.length(); p >= 0; p = baseurl.lastIndexOf('/', p - 1)) {
      String key = baseurl.substring(0, p);
      if (dcor.containsKey(key))
        return baseurl.substring(0, p);
    }
    String prefix = baseurl + '/';
    IIterator i = dcor.iterator();
    while (i.hasNext()) {
      String test = String.valueOf(i.next());
      if (test.startsWith(prefix))
        return test;
    }
    return null;
  }

  public static ServiceListener bind(SocketSystem ss, HttpAddress outer, IpFilter filter) {
    Context server = ss.system;
    ComponentMapper binding2 = outer.address.withProperties(TransformContext.PRIMARY);

    synchronized (server.httpLock) {
      HttpDispatcher handler = getOrCreate(ss.parent, binding2);

      ServiceListener rv = new ServiceListener(ss, outer);
      String prefix = handler.registerHandler(outer.path, rv);
      // A conflicting binding still returns its listener, already rejected with 40106.
      if (prefix == null)
        rv.reject(40106, "HTTP binding conflict for \"" + outer.path + "\"");
      else {
        if (prefix != outer.path)
          rv.endpoint = outer.withPath(prefix);
        rv.whenDone(new DeferredCall(handler, prefix));
      }
      rv.ipFilter = filter;
      return rv;
    }
  }

  private static HttpDispatcher getOrCreate(SocketSystem baseserver, ComponentMapper binding) {
    Object current = baseserver.system.httpStreams.get(binding);
    HttpDispatcher dispatcher;
    if ((current instanceof HttpDispatcher)) {
      dispatcher = (HttpDispatcher) current;
      // A dead dispatcher stored for this address is replaced, not reused.
      if (dispatcher.isAlive())
        return dispatcher;
      Log.log("Binding " + binding + ": existing HTTP dispatcher " + dispatcher + " has status " + dispatcher.statusText(), 5, "socksys");
    }
    dispatcher = new HttpDispatcher(baseserver.parent, binding);
    baseserver.system.httpStreams.put(binding, dispatcher);
    return dispatcher;
  }

  private String registerHandler(String url, ServiceListener handler) {
    if (!isAlive())
      return null;
    synchronized (this.handlersLock) {
      if (url.equals("/*") || url.startsWith("/*/")) {
        String keyPath;
        String suffix = url.substring("/*".length());
        if (this.handlers.size() >= 21834) {
          Log.log("Very many HTTP bindings on " + this.binding + "; rejecting new dynamic binding request", 10, "socksys");
          return null;
        }
        // pick a generated numeric prefix that does not collide with an existing binding
        ShortKeyGenerator keysource = handler.node.rng;
        short key = keysource.getKey();
        while (findBoundPrefix(this.handlers, keyPath = "/" + key) != null)
          key = keysource.generateKey();
        url = keyPath + suffix;
      } else {
        // Any overlap with a bound path rejects the registration.
        String existing = findBoundPrefix(this.handlers, url);
        if (existing != null) {
          Log.log("Cannot register " + this.binding + ":" + url + " -- already bound " + this.binding + ":" + existing, 5, "socksys");
          return null;
        }
      }
      this.handlers.put(url, handler);
    }
    if (this.server.config.logEnabled)
      Log.log("Registered handler for " + this.binding + ":" + url, 15, "socksys");
    // Runs after handlersLock is released.
    handler.follow(this, "http-dispatch");
    return url;
  }

  @Override
  protected int setStatusCode(int progress) {
    int rv = super.setStatusCode(progress);
    Object[] toFlush;
    synchronized(this.handlersLock) {
      // The handlers are copied under the lock and notified outside it.
      toFlush = this.handlers.values();
    }
    for (int i=0; i < toFlush.length; i++)
      ((ServiceListener) toFlush[i]).follow(this, "http-dispatch");
    return rv;
  }

  public void unregister(String path) {
    if (this.server.config.logEnabled)
      Log.log("Unregistering handler for " + this.binding + ":" + path, 15, "socksys");
    synchronized(this.handlersLock) {
      this.handlers.remove(path);
      // Only removing the last handler leads to the AbortTimeout.
      if (!this.handlers.isEmpty())
        return;
    }
    this.owner.component.execute(new AbortTimeout(this));
  }

  private ServiceListener[] detachHandlers(boolean checkEmpty) {
    // Lock order is httpLock, then handlersLock, as on the bind path.
    synchronized (this.server.httpLock) {
      ServiceListener[] listeners;
      synchronized (this.handlersLock) {
        // With checkEmpty, a dispatcher that still has handlers is left untouched and null is
        // returned.
        if ((checkEmpty) && !this.handlers.isEmpty())
          return null;
        listeners = new ServiceListener[this.handlers.size()];
        this.handlers.values(listeners);
        this.handlers.clear();
      }
      // The entry is removed only if httpStreams still maps this binding to this dispatcher.
      if (this.server.httpStreams.get(this.binding) == this)
        this.server.httpStreams.remove(this.binding);
      return listeners;
    }
  }

  @Override
  public ConfigNode getConfigNode() { return this.binding; }

  @Override
  public String toString() { return "DispatchHttp on " + this.binding; }

  /**
   * Closes the dispatcher if no handler is bound any more; it is then taken out of httpStreams.
   */
  static void abortIfIdle(HttpDispatcher dispatcher) {
    if (dispatcher.detachHandlers(true) != null)
      dispatcher.close();
  }

  /**
   * Takes the requests that no bound service wants.
   */
  static DispatchHelper defaultHandler() {
    return SHARED_HELPER;
  }

  static Context getServer(HttpDispatcher dispatcher) {
    return dispatcher.server;
  }

  static ComponentMapper getBindingOf(HttpDispatcher dispatcher) {
    return dispatcher.binding;
  }

  static ServiceListener resolveOf(HttpDispatcher dispatcher, HttpRequestHeader request, String[] related) {
    return dispatcher.resolveHandler(request, related);
  }
}
