/*
 * Routes incoming packets of a shutdownable component to a single read handler. Packets are queued
 * in a lazily created PendingQueue whenever no handler is set or earlier packets are still
 * waiting. Installing or removing a handler drains that queue through this channel; a queue that
 * drains fully is dropped and onDrained is called. A ContextException from the handler or from
 * draining finishes the component with reason 40029, and shutdown clears both the queue and the
 * handler.
 */
package prirono;

import prirono.syncexec2.Reasons;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

public abstract class AbstractReadChannel extends ShutdownableComponent
    implements EventDispatcher, Provider
{
    protected AbstractReadChannel(SyncTSComponent context,
	    AbstractPacketFactory i1,
	    AbstractPacketFactory i2)
    {
	super(context);
	primary = i1;
	secondary = i2;
	}

    public final AbstractPacketFactory getSecondary() {return secondary;}

    public final AbstractPacketFactory getPrimary() {return primary;}

    public final SocketListener2 getValue() {return readHandler;}

    /**
     * A null handler is logged and ignored, and after shutdown a new handler is dropped without a
     * log, so nothing is delivered to a shut-down channel.
     */
    public final void addHandler(SocketListener2 newListener) {
	if (newListener==null) {
	    Log.log("Attempt to set null read handler in "+this, 5,
		"socksys");
	    return;
	}

	if (newListener==readHandler)
	    return;
	if (!isShutdown()) {
	    if (readHandler!=null&&!readHandler.equals(newListener))
		Log.log("Overwriting read hander "+(readHandler)+" with "
		    +newListener+" in "+this, 5, "socksys");
	    readHandler=newListener;
	    // Draining right after the swap delivers the packets queued while no handler was set,
	    // ahead of any newer ones, which keeps packet order.
	    drainPending();
	}
    }

    public final void removeHandler(SocketListener2 wanted) {
	if (readHandler==null||isShutdown()) return;
	// A null argument removes whatever handler is current; any other handler that is not the
	// current one is only logged.
	if (wanted==null||wanted==readHandler) {
	    readHandler = null;
	    drainPending();
	} else Log.log("Ignoring attempt to unset read handler "+wanted+
			" from "+ this+"; current is "+readHandler, 5,
			"socksys");
    }

    // packets are queued while there is no handler or older ones are still pending
    protected final boolean handlePacket(DataBlock initQueue1, boolean isSuspicious,
		     OctoBuffer bb)
    {
	if (isShutdown()) return false;
	// Delivering directly while a queue exists would let this packet overtake the queued ones, so
	// this path needs both a handler and no queue.
	if (readHandler!=null && !hasPending())
	{
	    try {
		return readHandler.onPacket(initQueue1, isSuspicious, bb);
	    } catch (ContextException e) {
		Log.log(e, this+" shuts down due to parsing problem with payload",
		  10, "socksys");
		finish(Reasons.reasonWithText(40029, e.getMessage()));
		return false;
	    }
	} else {return getPendingQueue().add(initQueue1, isSuspicious, bb);}
    }

    protected final PendingQueue getPendingQueue() {
	if (pendingQueue==null)
	    pendingQueue = new PendingQueue();
	return pendingQueue;
    }

    protected final boolean hasPending() {
	// The queue is set to null once it drains, so a non-null queue counts as pending even when it
	// holds nothing.
	if (pendingQueue!=null) return true;
	return false;
	}

    protected void drainPending() {
	if (readHandler!=null&&hasPending())
	{
	    try {
		// drain returns true only when every queued packet went out; otherwise the queue is kept
		// for the next handler change.
		if (pendingQueue.drain(this) )
		{
		    pendingQueue=null;
		    onDrained();
		}
	    }
	    catch (ContextException e)
	    {finish(Reasons.reasonWithText(40029, e.getMessage()));}
	}
    }

    protected void onDrained() {}
    @Override
    protected void onShutdown() {
	pendingQueue=null; readHandler=null;}

    protected AbstractPacketFactory primary, secondary;
    protected SocketListener2 readHandler;
    private PendingQueue pendingQueue;
}
