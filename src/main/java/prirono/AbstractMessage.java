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
    public final Listener createWith(SocketSystem system,Binder b)
    {
        Listener ww = create(system);if (b != null) ww.bind(b);
        return ww;
    }
    public abstract Listener create(SocketSystem system);
    public abstract SocketCallback createAction(SocketSystem s,ConnectOptions h);
    public abstract AbstractMessage rebase(TransformContext i);
    public final ServerAddress getOrigin(){return getTarget();}
    protected abstract boolean isEquivalent(SocketSystem s,AbstractMessage m);
    public abstract int getPriority();
    @Override
    public ConfigNode rebaseAsQuery(TransformContext transform)
    {
        // Query rebasing goes through the same rebase method.
        return rebase(transform);
    }
}
