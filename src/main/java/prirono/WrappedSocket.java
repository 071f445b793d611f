/*
 * Socket that stands in for a delegate socket, which may sit on another component. sendTo,
 * encodeBody, decodeLength, matches and getDelay forward to the delegate, and the endpoint is
 * taken from it once, at construction. Opening sets a binder as the delegate's output and invokes
 * a deferred action. When both share a component, a ready handler marks this socket listening;
 * otherwise a join point is made for the cross-component case. Cleanup posts a close task to the
 * delegate's component.
 */
package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.JoinPoint;
import prirono.syncexec2.JoinPoints;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;
import prirono.util.RunnableFactory;

/**
 * A socket that forwards its work to a delegate socket, which may belong to
 * another component.
 *
 */
public final class WrappedSocket extends SocksChannelBase {

    private final AbstractMessage state;
    private final SocksChannelBase delegate;
    /**
     * Binder that openSocket hands to the delegate as its output.
     */
    private final Binder listener = new WrappedBinder(this);

    private WrappedSocket(SyncTSComponent component, SocksChannelBase tcArrayChannel) {

        super(component, tcArrayChannel.getEndpoint());
        delegate = tcArrayChannel;
        // Endpoint taken once from the delegate; getEndpoint and getAddress both return this
        // value.
        state = delegate.getEndpoint();
    }

    @Override
	protected void cleanup() {
        // The close is posted to the delegate's own component rather than done here, since that
        // component may differ from this one.
        delegate.component.post(RunnableFactory.closeTask(delegate));
    }

    @Override
	public boolean sendTo(AddressedBuffer peer, OctoBuffer buffer, int size, AbstractMessage dest) {

        return delegate.sendTo(peer, buffer, size, dest);
    }


    @Override
	public AbstractMessage getEndpoint() {

        return state;
    }

   /**
    * Calls down to the delegate
    */
    @Override
	protected AbstractMessage encodeBody(OctoBuffer data, int messageSize, Object context) {

        return delegate.encodeBody(data, messageSize, context);
    }

    public static DatagramSocketHandler connect(SocketSystem receiver, SocketSystem selector, ConnectOptions addr, AbstractMessage state) {

        DatagramSocketHandler handle = new DatagramSocketHandler(receiver, state);
        // If the selector's component refuses the connect task, the handle fails at once with
        // status 40045. The handle is returned either way.
        if (!selector.component.invoke(new ConnectTask7(state, selector, addr, receiver, handle))) {
            handle.failWithStatus(40045);
        }
        return handle;
    }

    private void openSocket(final DatagramSocketHandler notify) {

        delegate.setOutput(listener);
        // A join point is made only when the delegate lives on another component; on the same
        // component it stays null.
        final JoinPoint join = (delegate.component == component) ? null : JoinPoints.create(delegate, "xcomponent socket");
        if (component.invoke(new DeferredAction(this, join, notify))) {
            // Marks that we are ready
            if (join == null) {
                // Same component: the delegate's ready handler marks this socket listening
                // directly.
                delegate.setReadyHandler(new ReadyTask(this));
            }
        } else {
            // The delegate, already wired to the binder, is closed rather than left open when the
            // deferred action cannot be invoked.
            delegate.close();
        }
    }

    @Override
	protected int decodeLength(OctoBuffer buffer, int off, Object context) {

        return delegate.decodeLength(buffer, off, context);
    }

    @Override
	protected boolean matches(AbstractMessage dest, OctoBuffer data, int messageSize, Object context) {
        return delegate.matches(dest, data, messageSize, context);
    }

    @Override
	public int getDelay(long limit) {

        return delegate.getDelay(limit);
    }

    @Override
	public SocksChannelBase moveTo(SyncTSComponent node, Binder dest) {

        return null;
    }

    @Override
	public AbstractMessage getAddress() {
        return getEndpoint();
    }

    WrappedSocket(SyncTSComponent component, SocksChannelBase tcArrayChannel, WrappedSocket marker) {
        this(component, tcArrayChannel);
    }

    /**
     * The delegate has joined this component: the socket is open, and it ends when the delegate
     * does.
     */
    private boolean awaitJoin(CompletionResult join) {
        // A socket that is already shut down refuses the join and reports false.
        if (isShutdown()) return false;
        delegate.addCloseListener(new XComponentSocketTask(this));
        onListening();
        return true;
    }

    /**
     * The task that ends this socket with the given cause, on its own component.
     */
    private Runnable joinTask(CompletionResult cause) {
        return shutdownRunnable(cause);
    }

    /**
     * Static bridges give the rest of the package access to the private members.
     */
    static void openSocketFor(WrappedSocket socket, DatagramSocketHandler notify) {
        socket.openSocket(notify);
    }

    static boolean acceptSocket(WrappedSocket socket, CompletionResult join) {
        return socket.awaitJoin(join);
    }

    static SocksChannelBase getDelegate(WrappedSocket socket) {
        return socket.delegate;
    }

    static Runnable createCallback(WrappedSocket socket, CompletionResult join) {
        return socket.joinTask(join);
    }

    /** Marks the wrapped socket open once its local delegate is. */
    static final class ReadyTask implements Runnable {
        private final WrappedSocket owner;

        ReadyTask(WrappedSocket owner) {
            this.owner = owner;
        }

        public void run() {
            owner.onListening();
        }
    }
}
