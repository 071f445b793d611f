/*
 * Describes an address made of a target host plus a port, where port 99999 marks "any port".
 * Listening through create looks up the system's session map, keyed by the rebased target, and
 * creates a shared OctogramDispatcher2 there if none exists. For a wildcard it also allocates a
 * concrete port. Connecting through createAction tries each existing dispatcher whose key is
 * equivalent to the target. When none yields an open socket, it falls back to an asynchronous
 * SocketConnectTask. Map access and port allocation happen under the system's datagramLock.
 */
package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.MapCollection;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class OctogramEndpoint extends Host {
    final public Host target;
    final public int port;

    public OctogramEndpoint(int port, Host target) {
        this(port, target, null);
    }

    private OctogramEndpoint(int port, Host target, MapCollection mapCollection) {
        super(mapCollection);
        this.target = target;
        // Any other value is narrowed to a signed 16-bit short, so 8247 stays 8247 while 40000 is
        // stored as -25536.
        if (port == 99999)
            this.port = port;
        else
            this.port = (short)port;

    }

    /**
     * Returns this when the transformed target and the computed attribute map are the very same
     * objects as before, so callers can detect "no change" by identity.
     */
    public OctogramEndpoint rebase2(TransformContext x) {
        Host newTarget = x.transform(target);
        MapCollection newAttributes = x.computeMap(this);
        if (newTarget == target && newAttributes == properties)
            return this;
        return new OctogramEndpoint(port, newTarget, newAttributes);
    }

    public TextAppender renderTo(TextAppender x) {
        // A port of 8247 appends ":8247" after the target's own text.
        return target.appendTo(x).appendChar(':').appendInt(port);
    }

    @Override
    protected XmlNode toXmlNode(HashMap x) {
        CircularList list = new CircularList();

        // The port is always written as octoport. When the target is an inlinable SOCKS route over
        // an inlinable UDP endpoint, the endpoint's fields and the route's prefix (unless -1) are
        // flattened into this node's attributes instead of being nested.
        x.put("octoport", Integer.toString(port));
        if (target instanceof SocksEncodedRoute && canInline(target)) {
            SocksEncodedRoute route = (SocksEncodedRoute)target;
            if (route.target instanceof UdpEndpoint && route.canInline(route.target)) {
                if (route.prefix != -1)
                    x.put("prefix", Integer.toString(route.prefix));
                ((UdpEndpoint)route.target).fillMap(x);
                return new XmlNode("octogram", x, list);
            }
        }
        // Otherwise the target becomes this node's single child element.
        list.add(this.target.toXmlNode());
        return new XmlNode("octogram", x, list);
    }

    @Override
    public boolean sameAddress(Object x) {
        if (!(x instanceof OctogramEndpoint))
            return false;
        OctogramEndpoint endPoint = (OctogramEndpoint)x;
        // Attributes are not compared; only the port and the target decide.
        if (port != endPoint.port || !target.equals(endPoint.target))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return combineHash(target.hashCode(), port);
    }

    static int combineHash(int base, int extra) {
        // Adds the port to the upper 16 bits and wraps on overflow. For example, base 0 and extra
        // 1 gives 65536 - 1992814333 = -1992748797.
        return base + (extra << 16) - 1992814333;
    }

    @Override
    public ConfigNode unwrap() {
        return target;
    }

    @Override
    public ConfigNode getParent() {
        return target;
    }

    @Override
    public int getKind() {
        return target.getKind();
    }

    @Override
    protected boolean isValidValue(Object o) {
        return sameAddress(o);
    }

    @Override
    public boolean isWildcard() {
        // True when either the port is the 99999 marker or the target itself is a wildcard.
        if (port != 99999 && !target.isWildcard())
            return false;
        return true;
    }

    @Override
    public int overhead() {
        return 12 + target.overhead();
    }

    @Override
    public SocksChannelBase create(SocketSystem x) {
        if (x.system.config.logEnabled)
            Log.log("Listen: " + this, 15, "socksys");
        // The rebased target is the session-map key, so listeners on the same rebased target share
        // one dispatcher.
        Host realTarget = target.rebase(TransformContext.PRIMARY);
        MovedSocket stream;
        // Lookup, insertion and port allocation stay under one lock, so two concurrent calls for
        // one target cannot install two dispatchers.
        synchronized (x.system.datagramLock) {
            Object sessionObj = x.system.sessions.get(realTarget);
            OctogramDispatcher2 dispatcher;
            if (sessionObj instanceof OctogramDispatcher2)
                dispatcher = (OctogramDispatcher2)sessionObj;
            else {
                dispatcher = new OctogramDispatcher2(x.parent, realTarget);
                x.system.sessions.put(realTarget, dispatcher);
            }
            OctogramEndpoint endPoint;
            // A wildcard gets a free port from the dispatcher and a new endpoint with the rebased
            // target and the same attributes. A fixed port keeps this endpoint with its original
            // target.
            if (port == 99999) {
                int newPort = dispatcher.allocatePort(false, x.rng);
                endPoint = new OctogramEndpoint(newPort, realTarget, properties);
            } else
                endPoint = this;
            stream = new MovedSocket(x.component, endPoint, dispatcher, false);
        }
        return stream;
    }

    @Override
    public ConnectResult createAction(SocketSystem x, ConnectOptions options) {
        if (x.system.config.logEnabled)
            Log.log("Connect: " + this, 15, "socksys");
        ConnectResult result = new ConnectResult(x, this);

        // Without options no attempt is made; the result fails at once with 40027.
        if (options == null) {
            result.fail(40027);
            return result;
        }

        connectViaDispatchers(result, x, options);
        return result;
    }

    /**
     * Scans every session entry whose key is equivalent to the target. It asks each one for a
     * port, where 0 means none was allocated, and keeps the first MovedSocket that reports open.
     * The listener set is read under the same lock as the scan.
     */
    private void connectViaDispatchers(ConnectResult result, SocketSystem x, ConnectOptions options) {
        SocksChannelBase successfulOctogramDispatcher = null;
        Context system = x.system;
        DispatcherCreator listenerSet;
        synchronized (system.datagramLock) {
            IMapIterator dispatchers = system.sessions.mapIterator();
            while (dispatchers.hasNext()) {
                Host key = (Host)dispatchers.next();
                if (target.isEquivalent(x, key)) {
                    OctogramDispatcher2 value = (OctogramDispatcher2)dispatchers.getValue();
                    int portNumber = value.allocatePort(true, x.rng);
                    if (portNumber != 0) {
                        if (system.config.logEnabled)
                            Log.log("Using " + key + " dispatcher(" + portNumber + ") for connecting to " + this,
                                    15, "socksys");
                        successfulOctogramDispatcher = new MovedSocket(x.component,
                                                                       new OctogramEndpoint(portNumber, key), value,
                                                                       false);
                        if (successfulOctogramDispatcher.isOpen())
                            break;
                        // A socket that is not open is dropped, and the scan moves on to the next
                        // equivalent dispatcher.
                        successfulOctogramDispatcher = null;
                    }
                }
            }
            listenerSet = system.listener;
        }

        if (successfulOctogramDispatcher != null)
            result.succeed(successfulOctogramDispatcher);
        else {
            // No existing dispatcher worked, so a new OctogramDispatcher is built. The connect
            // then runs on the component, and the task reports to the returned result.
            prirono.syncexec2.ShutdownHandler task = new OctogramDispatcher(this, listenerSet, target, x.parent,
                                                                              options);
            x.component.execute(new SocketConnectTask(this, task, result, x, options));
        }
    }


    @Override
    protected boolean isEquivalent(SocketSystem x, Host address) {
        // Only the targets are compared; ports are ignored.
        if (!(address instanceof OctogramEndpoint) || !target.isEquivalent(x, ((OctogramEndpoint)address).target))
            return false;
        return true;
    }

    @Override
    public int getPriority() {
        return target.getPriority() + 4;
    }

    /**
     * Static bridge so other classes in the package can reach the private instance method.
     */
    static void connectViaDispatchers(OctogramEndpoint endPoint, ConnectResult result, SocketSystem x,
                                      ConnectOptions options) {
        endPoint.connectViaDispatchers(result, x, options);
    }

    @Override
    public Host rebase(TransformContext x) {
        return rebase2(x);
    }
}
