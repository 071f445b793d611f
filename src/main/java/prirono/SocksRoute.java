package prirono;

import prirono.collections.util.MapCollection;

/**
 * A datagram address reached through a prefixgram dispatcher: datagrams to it carry the prefix
 * (a negative one is written as two bytes in front of the payload) and go to the target. A
 * channel on it is registered under its prefix with the dispatcher of the target.
 */
public abstract class SocksRoute extends Host {

    /** The prefix datagrams carry. */
    final int prefix;

    /** The datagram address the prefixed datagrams go to. */
    final AbstractMessage target;

    /** The prefix, as the XML form names it. */
    final int kind;

    /** The target, as the XML form names it. */
    final AbstractMessage innerSpec;

    protected SocksRoute(int prefix, AbstractMessage target, MapCollection properties) {
        super(properties);
        this.prefix = prefix;
        this.target = target;
        this.kind = prefix;
        this.innerSpec = target;
    }

    /**
     * The hash of a route with the given target hash and prefix.
     */
    static int of(int targetHash, int prefix) {
        return targetHash * 31 + prefix + 0x50c5;
    }

    @Override
    public SocksChannelBase create(SocketSystem system) {
        return new SocksChannel(system.component, this, dispatcherFor(system), 0, null);
    }

    @Override
    public SocketCallback createAction(SocketSystem system, ConnectOptions options) {
        final SocketCallback result = new UdpEndpoint.Connected(system, this);
        if (options == null) {
            result.fail(40027);
            return result;
        }
        result.succeed(new SocksChannel(system.component, this, dispatcherFor(system), 1, null));
        return result;
    }

    /**
     * The prefixgram dispatcher of the target, shared by the routes of a socket system.
     */
    private PrefixgramDispatcher2 dispatcherFor(SocketSystem system) {
        final Context context = system.system;
        synchronized (context.prefixStreamsLock) {
            PrefixgramDispatcher2 dispatcher = (PrefixgramDispatcher2) context.prefixStreams.get(target);
            if (dispatcher == null) {
                dispatcher = new PrefixgramDispatcher2(system, target);
                context.prefixStreams.put(target, dispatcher);
            }
            return dispatcher;
        }
    }

    @Override
    protected boolean isEquivalent(SocketSystem system, Host address) {
        if (!(address instanceof SocksRoute)) return false;
        final SocksRoute other = (SocksRoute) address;
        return prefix == other.prefix && target.equals(other.target);
    }

    @Override
    public boolean isWildcard() {
        return (target instanceof Host) && ((Host) target).isWildcard();
    }

    @Override
    public boolean sameAddress(Object other) {
        if (other == null || other.getClass() != getClass()) return false;
        final SocksRoute route = (SocksRoute) other;
        return prefix == route.prefix && target.equals(route.target);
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
    public int hashCode() {
        return of(target.hashCode(), prefix);
    }
}
