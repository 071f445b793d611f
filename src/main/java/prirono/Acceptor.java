package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.util.OctoBuffer;

public class Acceptor extends ConnectionComponent implements Listener, PacketHandler {
	
	private final Context config;
	private ComponentMapper endpoint;
	private PacketHandler receiver;
	
	/**
	 * Logs that listening failed and returns an Acceptor bound with the given error code and
	 * comment. The comment must not be empty.
	 */
	public static Listener listen(SocketSystem fc, ComponentMapper endpoint, String comment, int errorCode) {
		Assert.notEmpty(comment);
		Log.log("Cannot listen on "+endpoint+": "+comment, 12, "socksys");
		Acceptor a = new Acceptor(fc, endpoint);
		a.bind(errorCode, comment);
		return a;
	}
	
	public Acceptor(SocketSystem fc, ComponentMapper endpoint) {
		super(fc.component);
		this.config = fc.system;
		this.endpoint = endpoint;
	}
	
	/**
	 * Keeps a handle as a child of this acceptor: it is closed with the acceptor. A waiting child
	 * is essential, and the acceptor shuts down with it; a named one (an accept that ends with
	 * each connection) is not.
	 */
	public final void attach(prirono.syncexec2.Completable child, String name, boolean waiting) {
		if (waiting) attachWaitingChild(child);
		else attachChild(child);
	}

	/**
	 * Takes the listeners of the routes as children and runs the refresh task whenever one of
	 * them starts listening, so the routes follow the addresses the listeners learn.
	 */
	public final void init(Listener[] routes, Runnable refresh) {
		for (int i = 0; i < routes.length; i++) {
			if (routes[i] instanceof SyncListenerBase) {
				((SyncListenerBase) routes[i]).setReadyHandler(refresh);
			}
			if (routes[i] instanceof prirono.syncexec2.Completable) {
				attach(routes[i], "route", false);
			}
		}
	}

	public final void setEndpoint(ComponentMapper endpoint) {
		this.endpoint = endpoint;
	}
	
	@Override
	protected void updateEndpoint(ConfigNode next) {
		if(!next.equals(endpoint)) {
			// An endpoint may only be replaced by a node of the same class; anything else fails
			// verification, then is stored anyway.
			if(next.getClass() != endpoint.getClass()) Assert.verify(false, endpoint+" became "+next+" in "+this);
			endpoint = (ComponentMapper) next;
		}
	}
	
	public final ComponentMapper getChannel() {
		return endpoint;
	}
	
	public final void setListener(PacketHandler h) {
		this.receiver = h;
	}
	
	public final boolean isReceiverAttached() {
		return isReady(receiver);
	}
	
	public void handle(OctoBuffer packet, ConnectionContext2 parentContext) {
		// Must run on the component's working thread.
		component.assertWorkingThread();
		if(!isClosed() && receiver!=null) {
			if(config.config.logEnabled) {
				// Packets for StatusCheck receivers are left out of the trace.
				if(!(receiver instanceof StatusCheck)) Log.log("Received "+parentContext.getParentContext()+" --> "+endpoint+" --> "+receiver, 15, "socksys");
			}
			receiver.handle(packet, parentContext);
		} else {
			if(config.config.logBadClients) {
				Log.log(
					"Rejecting "+parentContext.getParentContext()+" --> "+endpoint+"" + (isClosed() ? ": server socket has shut down" : ": no receiver set"),
					 15, "socksys"
				);
			}
			// After close, or without a receiver, the packet is dropped and the parent context is
			// flushed.
			parentContext.flush();
		}
	}
	
	@Override
	public final void completeChild(ChildCompletable a) {
		super.completeChild(a);
	}
	
	@Override
	public ConfigNode getConfigNode() {
		return getChannel();
	}
	
}
