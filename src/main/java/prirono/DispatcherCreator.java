/*
 * Creates a dispatcher socket for a host; it schedules itself on construction and runs twice. The
 * first run, under datagramLock, takes context.listener unless the current listener, or else the
 * parent, has equal or lower priority. In that case it queues behind that creator and shuts down
 * when it is run again. Otherwise it asks the host for a SocketCallback and runs again when that
 * finishes; the second run hands the socket to handleSocket or completes with a failure, then
 * updates the context's listener.
 */
package prirono;

import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.ShutdownHandler;
import prirono.syncexec2.Status;

public abstract class DispatcherCreator extends ShutdownHandler
    implements DisposableRunnable
{
    public DispatcherCreator(DispatcherCreator parent,
		      AbstractMessage host, SocketSystem system,
		      ConnectOptions settings)
    {
	this.parent = parent;
	this.host = host;
	socketSystem = system; context = socketSystem.system;
	options = settings;
	priority = host.getPriority();
	system.component.scheduleFromAnyThread(this);
    }


    @Override
    public final void run() {
	if (waiting) {shutdown(40001); return;}
	if (socketHandler==null) {
		synchronized(context.datagramLock) {
		    queued=context.listener;
		    // the current listener, or else the parent, may have to go first
		    DispatcherCreator ahead = queued!=null?queued:parent;
		    if (ahead!=null)
		    {
			// Equal priority also waits, so with priorities 3 and 3 the newcomer defers; only a
			// creator whose priority is strictly higher than the one ahead replaces it.
			if (ahead.priority<=priority) {
			    waiting = true;
			    if (context.config.logEnabled)
				Log.log(this+" waiting on "+parent, 15,
				"socksys");
			    ahead.addRunnable(this);
			    return;
			}
			if (context.config.logEnabled)
			    Log.log(this+" replacing "+queued, 15, "socksys");
		    }

		    context.listener=this;
		}
		Log.log("Creating dispatcher socket for clients of addresses like "+
		     host, 15, "socksys");
		socketHandler = host.createAction(socketSystem, options);
		socketHandler.addRunnable(this);
	} else {
	    // On the second run the callback must already have shut down.
	    if (!(socketHandler.isShutdown()))
		Assert.check(
		    false, "prirono.socket3.SocketSystemCore.java(SocketSystemCore.java:533)");
	    SocksChannelBase csock = socketHandler.getSocket();
	    if (csock!=null) {
		handleSocket(csock);
		complete(Status.OK);
	    } else if (socketHandler.isSuccessful()) {
		Log.log("Fresh underlying creator socket missing, but "+
		      " its csoc shut down with OK state", 138, "socksys");
		complete(Status.FAILED);
	    } else if (socketHandler.getStatusCode() == 40029) {
		complete(Status.FAILED);
	    } else shutdownDueTo(socketHandler, "connect");
	    synchronized (context.datagramLock) {updateListener();}
	}
    }

    private void updateListener() {
	// A finished creator hands the slot back to the creator it replaced, following that chain
	// until a live creator is found, or clears the slot.
	if (!isShutdown()) {
	    context.listener=this;
	} else if (queued!=null) {
	    queued.updateListener();
	} else context.listener=null;
    }

    protected abstract void handleSocket(SocksChannelBase csock);

    @Override
    public final String toString() {return "DispatcherCreator for "+host;}


    private final DispatcherCreator parent;
    private DispatcherCreator queued;
    protected final SocketSystem socketSystem;
    protected final Context context;
    private final AbstractMessage host;
    private boolean waiting = false;
    private final ConnectOptions options;
    private final int priority;

    private SocketCallback socketHandler;
}
