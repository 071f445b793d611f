package prirono;

import prirono.syncexec2.Completable;
import prirono.syncexec2.LifecycleComponent;
import prirono.syncexec2.Subcomponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * Listens at an address and hands each incoming connection on. A packet address delivers its
 * connections to the receiver; a TCP listener, opened through the socket system's stream
 * factory and its selector, hands each accepted socket to the packet handler. The listener
 * runs until it is stopped or the listen fails.
 */
public class SocketListener extends LifecycleComponent implements Subcomponent, Delegate, PacketHandler {

    /** The component the listener was created for. */
    protected final SyncTSComponent owner;

    /** The packet address listened at, or null for a TCP listener. */
    protected final AbstractPacketFactory address;

    /** Gets the connections of a packet address, or null. */
    protected ResultListener receiver;

    private final SocketSystem system;
    private final TcpAddress2 tcpAddress;
    private Listener tcpListener;
    private PacketHandler handler;
    private SplitStream stream;
    private Binder binder;
    private Runnable readyHandler;
    private boolean ready = false;

    public SocketListener(SyncTSComponent component, AbstractPacketFactory address) {
        super(component);
        this.owner = component;
        this.address = address;
        this.system = null;
        this.tcpAddress = null;
    }

    /**
     * A listener for a TCP address on the given socket system; it starts listening when started.
     */
    public SocketListener(SocketSystem system, TcpAddress2 address) {
        super(system.component);
        this.owner = system.component;
        this.address = null;
        this.system = system;
        this.tcpAddress = address;
    }

    /**
     * Returns a listener that has already failed with the given code and comment.
     */
    public static Delegate listen(SyncTSComponent component, AbstractPacketFactory address, String comment, int code) {
        Log.log("Cannot listen on " + address + ": " + comment, 12, "socksys");
        SocketListener failed = new SocketListener(component, address);
        failed.failWith(code);
        return failed;
    }

    /**
     * Whether the sink takes more connections; only a listener can refuse.
     */
    public static boolean acceptsFrom(ResultListener sink) {
        if (sink instanceof SocketListener) return ((SocketListener) sink).isSatisfied();
        return sink != null;
    }

    @Override
    protected void onStart() {
        if (tcpAddress == null) {
            becomeReady();
            return;
        }
        tcpListener = tcpAddress.createBase(system);
        tcpListener.setListener(this);
        tcpListener.setReadyHandler(new ReadyTask(this));
        tcpListener.addCloseListener(new ListenEndedTask(this));
    }

    private void becomeReady() {
        if (ready || isStopped()) return;
        ready = true;
        if (readyHandler != null) readyHandler.run();
    }

    /**
     * Runs the handler once the listener listens; at once if it does already.
     */
    public final void setReadyHandler(Runnable handler) {
        this.readyHandler = handler;
        if (ready && handler != null) handler.run();
    }

    public final void addCloseListener(Runnable task) {
        addCompletionHandler(task);
    }

    /**
     * Sets the binder that datagrams for this listener go to.
     */
    public final void bind(Binder binder) {
        this.binder = binder;
    }

    public final boolean isActive() {
        return !isStopped();
    }

    public final boolean isComplete() {
        return isStopped();
    }

    public final boolean isOpen() {
        return ready && !isStopped();
    }

    public final boolean isClosed() {
        return isStopped();
    }

    /**
     * Stops listening.
     */
    public final void close() {
        failWith(40001);
    }

    /**
     * Runs the task once this listener has ended.
     */
    public final void acceptsFrom(Runnable whenEnded) {
        addCompletionHandler(whenEnded);
    }

    /**
     * Ends this listener when the parent ends.
     */
    public final void bindTo(Completable parent) {
        parent.addRunnable(new StopTask(this));
    }

    /**
     * Attaches a child that runs as part of this listener. A waiting child keeps the listener
     * open until it has ended too.
     */
    public final void attach(Completable child, String name, boolean waiting) {
        if (!addChild(child)) {
            Log.log("Cannot attach " + name + " to ended " + this, 15, "socksys");
            return;
        }
        if (!waiting) child.addRunnable(new StopTask(this));
    }

    public final void setReceiver(ResultListener receiver) {
        this.receiver = receiver;
    }

    public void handle(ResultListener assignTo) {
        setReceiver(assignTo);
    }

    /**
     * Sets the handler for the sockets a TCP listener accepts.
     */
    public final void setHandler(PacketHandler handler) {
        this.handler = handler;
    }

    /**
     * Hands an accepted socket to the handler; without one the socket is closed.
     */
    public void handle(OctoBuffer data, ConnectionContext2 socket) {
        if (handler == null || isStopped()) {
            Log.log("No handler for " + socket + " on " + this, 12, "socksys");
            socket.close();
            return;
        }
        handler.handle(data, socket);
    }

    /**
     * The listening socket.
     */
    public final SocketListener getSocket() {
        return this;
    }

    /**
     * The local address the listener is bound to; the actual port once listening.
     */
    public final HostPort2 getLocalAddress() {
        if (tcpListener != null) {
            ComponentMapper bound = tcpListener.getChannel();
            if (bound instanceof TcpAddress2) return ((TcpAddress2) bound).endpoint;
        }
        return tcpAddress != null ? tcpAddress.endpoint : HostPort2.NONE;
    }

    /**
     * Delivers a connection that arrived for this listener to its receiver.
     */
    public final void deliver(ErrorSink connection) {
        if (!isAccepting() || receiver == null) {
            connection.fail("No receiver on " + this);
            return;
        }
        receiver.onResult(connection);
    }

    /**
     * Hands a connection made by this listener to the receiver.
     */
    public final void accept(ErrorSink connection) {
        deliver(connection);
    }

    /**
     * Replaces the split stream this listener serves.
     */
    public final void setStream(SplitStream stream) {
        this.stream = stream;
        Log.log("Listener " + this + " now serves " + stream, 15, "socksys");
    }

    public final boolean isAccepting() {
        return !isStopped();
    }

    /**
     * True while connections are taken and there is a receiver for them.
     */
    public final boolean isSatisfied() {
        return isAccepting() && (receiver != null || handler != null);
    }

    /**
     * Refuses to listen for the given owner.
     */
    public final void reject(Object by, String tag) {
        Log.log("Listen on " + this + " rejected by " + by, 12, tag);
        failWith(40045);
    }

    public final boolean fail(int code, String why) {
        Log.log("Listener " + this + " fails: " + why, 12, "socksys");
        return failWith(code);
    }

    public final boolean failWithCode(int code) {
        return failWith(code);
    }

    /**
     * Called once the listener has ended; the TCP listener under it is closed.
     */
    @Override
    protected void onClose() {
        if (tcpListener instanceof Completable) {
            ((Completable) tcpListener).getComponent().execute(new StopListenerTask(tcpListener));
        }
    }

    @Override
    public String toString() {
        if (address != null) return "listener on " + address + (binder != null ? " bound to " + binder : "");
        if (stream != null) return "listener on " + stream;
        return "listener on " + tcpAddress;
    }

    static void ended(SocketListener listener) {
        if (!listener.isStopped()) listener.failWith(40102);
    }

    static void listening(SocketListener listener) {
        listener.becomeReady();
    }

    /** Ends the listener when the TCP listener under it ends. */
    static final class ListenEndedTask implements Runnable {
        private final SocketListener owner;

        ListenEndedTask(SocketListener owner) {
            this.owner = owner;
        }

        public void run() {
            ended(owner);
        }
    }

    /** Marks the listener ready once the TCP listener under it listens. */
    static final class ReadyTask implements Runnable {
        private final SocketListener owner;

        ReadyTask(SocketListener owner) {
            this.owner = owner;
        }

        public void run() {
            listening(owner);
        }
    }

    /** Ends the listener. */
    static final class StopTask implements Runnable {
        private final SocketListener owner;

        StopTask(SocketListener owner) {
            this.owner = owner;
        }

        public void run() {
            owner.failWith(40001);
        }
    }

    /** Closes the TCP listener on its own component. */
    static final class StopListenerTask implements Runnable {
        private final Listener listener;

        StopListenerTask(Listener listener) {
            this.listener = listener;
        }

        public void run() {
            listener.close();
        }
    }
}
