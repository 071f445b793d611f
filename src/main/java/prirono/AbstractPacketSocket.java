package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.ShutdownCore;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Base of packet sockets: the addresses of its two ends, the receiver of its packets (packets that
 * arrive while there is none are kept until one is set), and its closing. Subclasses send.
 */
public abstract class AbstractPacketSocket extends ShutdownableComponent implements ErrorSink, Provider {

	/**
	 * The address of this end.
	 */
	protected final AbstractPacketFactory localFactory;

	/**
	 * The address of the other end.
	 */
	protected final AbstractPacketFactory remoteFactory;

	/**
	 * The component the socket runs on.
	 */
	protected final SyncTSComponent executor;

	private SocketListener2 listener = null;

	private final CircularArrayList incoming = new CircularArrayList();

	private boolean running = true;

	protected AbstractPacketSocket(SyncTSComponent executor, AbstractPacketFactory localFactory,
			AbstractPacketFactory remoteFactory) {
		super(executor);
		this.executor = executor;
		this.localFactory = localFactory;
		this.remoteFactory = remoteFactory;
	}

	// ---- receiving

	public void setListener(SocketListener2 newListener) {
		this.listener = newListener;
		updateReadInterest();
		runPending();
	}

	public void removeListener(SocketListener2 oldListener) {
		if (listener == oldListener) {
			listener = null;
			updateReadInterest();
		}
	}

	/**
	 * @return true if a receiver is set
	 */
	protected final boolean hasListener() {
		return listener != null;
	}

	/**
	 * Called when the receiver changes, so a subclass can start or stop reading.
	 */
	protected void updateReadInterest() {
	}

	/**
	 * Hands a received packet to the receiver, or keeps a copy until there is one.
	 *
	 * @return true if the receiver keeps the buffer
	 */
	protected final boolean receive(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) {
		if (listener != null && incoming.isEmpty() && running) {
			return deliver(data, bufferNeedsInit, buffer);
		}
		OctoBuffer copy = new OctoBuffer(data.digestLength());
		copy.readTo(data);
		incoming.add(copy);
		return false;
	}

	private boolean deliver(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) {
		try {
			return listener.onPacket(data, bufferNeedsInit, buffer);
		} catch (ContextException e) {
			Log.log(e, this + " shuts down due to a bad packet", 10, "socksys");
			failWith(40104, e.getMessage());
			return false;
		}
	}

	/**
	 * Hands the kept packets to the receiver, while there is one.
	 */
	protected final void runPending() {
		while (listener != null && running && !incoming.isEmpty()) {
			OctoBuffer b = (OctoBuffer) incoming.removeFirst();
			deliver(b, false, b);
		}
	}

	/**
	 * Hands what is kept to the receiver, if any, and drops the rest.
	 */
	final void drainQueue() {
		while (listener != null && !incoming.isEmpty()) {
			OctoBuffer b = (OctoBuffer) incoming.removeFirst();
			deliver(b, false, b);
		}
		incoming.clear();
	}

	static void setRunning(AbstractPacketSocket socket, boolean running) {
		socket.running = running;
	}

	// ---- sending

	public abstract boolean send(DataReader packet, boolean needsInit, OctoBuffer retainer);

	public boolean writeBuffer(OctoBuffer packet, boolean needsInit, OctoBuffer retainer) {
		return send(packet, needsInit, retainer);
	}

	public boolean writeReader(DataReader packet, boolean needsInit, OctoBuffer retainer) {
		return send(packet, needsInit, retainer);
	}

	/**
	 * @return true while the socket is open
	 */
	public boolean isWritable() {
		return running && !isShutdown();
	}

	public int headerLength() {
		return 0;
	}

	// ---- state and closing

	public final boolean isClosed() {
		return isShutdown();
	}

	/**
	 * Closes the socket as failed with the code, for the reason given.
	 */
	public final void failWith(int code, String reason) {
		if (isShutdown()) return;
		Log.log(this + " fails: " + reason, 15, "socksys");
		failWithStatus(code);
	}

	public void fail(String reason) {
		failWith(40104, reason);
	}

	public void error(String reason) {
		failWith(40104, reason);
	}

	/**
	 * Closes this socket when the target ends.
	 */
	public final void registerShutdownTarget(ShutdownTarget target, String why) {
		if (target instanceof ShutdownCore) {
			((ShutdownCore) target).whenDone(followStatusLogged(target, why));
		}
	}

	public void register(Runnable onClose) {
		whenDone(onClose);
	}

	/**
	 * The socket is ready at once, so the handler runs on its component now.
	 */
	public void setHandler(Runnable handler) {
		executor.addImmediate(handler);
	}

	protected final void addChildren(prirono.syncexec2.Completable[] children) {
		for (int i = 0; i < children.length; i++) {
			addChild(children[i]);
		}
	}

	protected void onShutdown() {
		running = false;
		onFinish();
		executor.addImmediate(new ShutdownTask(this));
		onDispose();
	}

	/**
	 * Runs when the socket starts closing.
	 */
	protected void onFinish() {
	}

	/**
	 * Runs when the socket has closed.
	 */
	protected void onDispose() {
	}

	// ---- addresses

	public AbstractPacketFactory getInbound() {
		return localFactory;
	}

	public AbstractPacketFactory getOutbound() {
		return remoteFactory;
	}

	public AbstractPacketFactory getAddress() {
		return localFactory;
	}

	public SyncTSComponent scheduler() {
		return executor;
	}

	public Object configure(int code, Object arguments) {
		return null;
	}

	/**
	 * A packet socket stays on its component.
	 */
	public boolean moveTo(SyncTSComponent target, ResultListener finalCallback) {
		Log.log("Attempt to move " + this + " to " + target, 5, "socksys");
		return false;
	}

	/**
	 * The receiver of the packets, or null; the packet delimiters ask for it as they cut packets.
	 */
	public SocketListener2 getValue() {
		return listener;
	}
}
