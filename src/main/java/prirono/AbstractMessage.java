package prirono;

import prirono.collections.util.MapCollection;

/**
 * Base for message nodes that create listeners and actions for a socket system.
 */
public abstract class AbstractMessage extends ConfigNode
{
    protected AbstractMessage(MapCollection $){super($);}
    /**
     * The listener is bound only when a binder is given.
     */
    public final SocksChannelBase createWith(SocketSystem system,Binder b)
    {
        SocksChannelBase ww = create(system);if (b != null) ww.bind(b);
        return ww;
    }
    public abstract SocksChannelBase create(SocketSystem system);
    public abstract SocketCallback createAction(SocketSystem s,ConnectOptions h);
    public abstract AbstractMessage rebase(TransformContext i);
    public final HostPort2 getOrigin(){return getLeafType();}
    protected abstract boolean isEquivalent(SocketSystem s,AbstractMessage m);
    public abstract int getPriority();
    @Override
    public ConfigNode withParameter(TransformContext transform)
    {
        // Query rebasing goes through the same rebase method.
        return rebase(transform);
    }

    /**
     * @return true if the address has no properties of its own, so its fields can be written
     *         into the node of the address that wraps it
     */
    protected static boolean canInline(AbstractMessage inner)
    {
        return inner.properties.size() == 0;
    }

    /**
     * The bytes a datagram to this address takes beyond its payload.
     */
    public abstract int overhead();
}
