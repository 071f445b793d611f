/*
 * Spreads BlockBase work items over a changing set of BalancerConnections in rounds. Items get a
 * serial when attached, wait in a pending queue kept in BlockBase.ORDER, and join a wait queue
 * once started. scheduleFlush posts flushTask; each flush runs runRound and then drainDeferred,
 * repeating while work was deferred. enqueue and unschedule calls made while a round runs go to
 * the deferred set and are applied afterwards. Completion delays feed latencyStats, which
 * updateSuperpanic uses to mark items that waited too long and to narrow dispatch to them.
 */
package prirono;

import prirono.collections.util.ComparatorSet;
import prirono.collections.util.Cursor;
import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.SyncTSComponent;

abstract public class Balancer extends prirono.syncexec2.TimedOperation
{

	public static final TimerPolicy defaultPolicy = new ExponentialBackoff(14); 
	public static final PacketFilter defaultFactory = new SendScheduler();


	public final String name;

	/**
	 * Set by flush before each round and cleared by drainDeferred; while it is set, runRound skips
	 * the kickstart, scheduleNext, tryBalance and retireWorst, and updateSuperpanic clears
	 * superpanic.
	 */
	protected boolean flushing;

	final int rank;

	final TimerPolicy timerPolicy;

	private final PacketFilter allocPolicy;

	/**
	 * Construction time cut to an int; startTime values and latency delays are int offsets from
	 * it, and Integer.MAX_VALUE in startTime means the item has not started.
	 */
	private final int baseTime;

    Holder selector = null;
    Constants handler = null;
	public long tickCounter = 1;
	private final prirono.util.RateSampler latencyStats;
	private long lastScheduled = 0; 

	/**
	 * Replaced by a new array on every add or remove, with the newest connection first, so an
	 * array a round already holds stays as it was.
	 */
	BalancerConnection[] connections = new BalancerConnection[0];
	/**
	 * Cache filled by listActive; null means it must be rebuilt.
	 */
	BalancerConnection[] activeConnections;

	/* Rebalancing parameters */
	private long nextRebalance = Long.MAX_VALUE-100;
	public boolean fastMode = false;

	/* Send queue and bookkeeping */

	private final ComparatorSet pendingQueue;
	/**
	 * Items stamped by markStarted; detach takes them out and updateSuperpanic scans them.
	 */
	final ComparatorSet waitQueue;


    private int sequence = 1;

	/**
	 * Items deferred during a round, or null when there are none; drainDeferred empties it.
	 */
	private InsertionOrderSet deferred;

	public AbstractTimeScaler observer;

	/**
	 * Subtracted by pendingCount; runRound sets it to 2 plus 2 per connection, less 2 per
	 * connection not open for work, and addConnection adds 2.
	 */
	int reserved;

	/**
	 * While set, pollNext yields nothing and allowsTask admits only panicked items.
	 */
	private boolean superpanic; 

	/**
	 * Lets runRound go ahead once with an empty pending queue; runRound clears it.
	 */
	boolean restart; 

	
	/**
	 * Item pollNext took off the pending queue for a kickstart; returnSaved puts it back.
	 */
	private BlockBase saved;   


	/**
	 * True from the start of runRound until drainDeferred; while true, queue changes are deferred
	 * and flush refuses to nest.
	 */
	private boolean running = false;

	/**
	 * Keeps at most one flushTask posted through scheduleFlush.
	 */
	private boolean flushScheduled = false;


    public NamedEntry listener = null;




	private final Runnable flushTask = new FlushRunner(this);





	protected Balancer(final SyncTSComponent timerGroup, final int cost,
			final String name)
	{
		this(timerGroup, cost, defaultPolicy, defaultFactory, name);
	}

	protected Balancer(final SyncTSComponent timerGroup, final int rank,
			final TimerPolicy timer, final PacketFilter disposer, final String name)
	{
		super(timerGroup);
		this.latencyStats = new prirono.util.RateSampler(this.component, 16, 5000L);
		this.pendingQueue = new ComparatorSet(BlockBase.ORDER);
		this.waitQueue = new ComparatorSet(BlockBase.ORDER);
		this.name = name == null ? "balancer" : name;
		this.timerPolicy = timer;
		this.allocPolicy = disposer;
		this.rank = rank;
        baseTime = (int) timerGroup.now();
	}





	/**
	 * With 10 queued items, 3 connections and one of them closed, reserved is 2+6-2 = 6, so this
	 * returns 4; the result can go negative.
	 */
	public final int pendingCount()
	{
		return this.pendingQueue.size() - this.reserved;
	}

	protected final int connectionCount()
	{
		return this.connections.length;
	}






	/**
	 * When every connection is open the connections array itself is returned; otherwise the open
	 * ones are filled in from the end, so [A,B,C] with B closed yields [C,A].
	 */
	public final BalancerConnection[] listActive()
	{
		if (this.activeConnections == null)
		{
			int nActive = 0;
			for (BalancerConnection j : this.connections)
			{
				if (j.isOpenForWork())
				{
					nActive++;
				}
			}
			if (nActive == this.connections.length)
			{
				this.activeConnections = this.connections;
			} else
			{
				this.activeConnections = new BalancerConnection[nActive];
				for (BalancerConnection j : this.connections)
				{
					if (j.isOpenForWork())
					{
						this.activeConnections[--nActive] = j;
					}
				}
			}
		}
		return this.activeConnections;
	}










	/**
	 * Does nothing when inactive, and a call made from inside a running round is logged and
	 * dropped.
	 */
	public final void flush()
	{
		if (!this.isActive())
		{
			return;
		}
		if (this.running)
		{
			Log.log(this + ": ignoring flush while scheduler is still running", 15, this.name);
			return;
		}
		
		for (;;)
		{
			boolean runAgain;
			this.flushing = true; 
			this.runRound();
			// Anything deferred during the round may be dispatchable now, so the loop goes around
			// again while the balancer stays active.
			runAgain = this.deferred != null;
			this.drainDeferred(); 
			if (!runAgain || !this.isActive())
			{
				return;
			}
		}
	}







	/**
	 * Called at the end of an unflushed round with whether work was found; returning false lets
	 * retireWorst run.
	 */
	protected abstract boolean tryBalance(boolean hasWork);
	protected void onAutoRetire(final BalancerConnection j)
	{
		Log.log("Auto-retire " + j, 100, this.name);
	}





	protected abstract BlockBase newItem();
	protected void onStart()
	{
	}
	protected void onReset()
	{
	}

	@Override
	protected final void beforeRun()
	{
	}








	public void dumpConnections(final prirono.util.TextAppender out)
	{
		for (int i=0; i<this.connections.length; i++)
		{
			final BalancerConnection j = this.connections[i];
			out.appendText("\n\t").appendText(j.statusText());
			out.appendText(" - ").appendObject(j);
		}
	}







	/**
	 * Pushes the rebalance deadline out, reserves two more slots, lets existing connections check
	 * for idle shutdown, then puts the new connection at the front, resets the active cache and
	 * asks for a flush.
	 */
	final void addConnection(final BalancerConnection j)
	{
		if (!this.isActive())
		{
			Assert.expect(false, "prirono.balancer.Balancer.java(Balancer.java:542)");
		}

		this.updateDeadline();

		this.reserved += 2; 
		for (int i=0; i<this.connections.length; i++)
		{
			this.connections[i].checkIdleShutdown();
		}


		BalancerConnection[] cs = new BalancerConnection[this.connections.length + 1];
		System.arraycopy(this.connections, 0, cs, 1, this.connections.length);
		cs[0] = j;
		this.connections = cs;
		this.activeConnections = null;
		this.addChild((prirono.syncexec2.Managed) j);
		j.touch(this.lastScheduled);
		this.scheduleFlush();
	}

	/**
	 * Removes by identity and rebuilds the array without that slot; a connection that is not found
	 * is tolerated only when its status code is 40125.
	 */
	protected void removeConnection(final BalancerConnection j)
	{
		this.activeConnections = null;
		for (int i=0; i<this.connections.length; i++)
		{
			if (this.connections[i] == j)
			{
				BalancerConnection[] cs = new BalancerConnection[this.connections.length - 1];
				System.arraycopy(this.connections, 0, cs, 0, i);
				System.arraycopy(this.connections, i+1, cs, i, this.connections.length - 1 - i);
				this.connections = cs;
				j.connection.updateTarget(j);
				this.updateDeadline();
				return;
			}

		}
		if (j.getStatusCode() != 40125)
		{
			Assert.expect(false, "Attempt to remove unknown connection " + j);
		}
	}
	private void updateDeadline()
	{

		this.nextRebalance = this.component.now() + 120000L; 
		if(this.fastMode)
		{
			this.nextRebalance += 2345L; 
		}
	}
	/**
	 * Acts only once nextRebalance has passed, then rechecks after 24000; if any connection is not
	 * open for work it retires none, otherwise it passes the first connection with the largest
	 * offsetFor(rank) above zero, or null when no offset is above zero.
	 */
	private void retireWorst()
	{
		if (this.component.now() < this.nextRebalance)
		{
			return;
		}

		this.nextRebalance = this.component.now() + 24000L; 

		int worst = 0;
		BalancerConnection j = null;
		for (int i=0; i<this.connections.length; i++)
		{
			final BalancerConnection cand = this.connections[i];
			if (!cand.isOpenForWork())
			{
				return;
			}
			int candCost = cand.balance.offsetFor(this.rank);
			if (candCost > worst)
			{
				worst = candCost;
				j = cand;
			}
		}
		this.onAutoRetire(j);
	}


















	/**
	 * Ready, already queued or shut-down cases are skipped; a finished item only gets
	 * rescheduleRequested set and is not queued.
	 */
	final void reschedule(final BlockBase p)
	{
		if (p.isReady() || p.queued || this.isShutdown())
		{
			return;
		}
		if (p.finished)
		{
			p.rescheduleRequested = true;
			return;
		}
		this.enqueue("Reschedule ", p);
		return;
	}





	final void unschedule(final BlockBase p)
	{
		if(!p.queued)
		{
			return;
		}
		// During a round the item goes to the deferred set, and drainDeferred later re-queues it
		// unless it is finished.
		if (this.running)
		{
			this.deferSchedule(p);
		} else
		{
			this.pendingQueue.remove(p);
			p.queued = false;
		}
	}

	/**
	 * Mark the given item as done.
	 * @param p
	 * @param code error code
	 */
	final void markDone(final BlockBase p, final int code)
	{
		p.finished = true;
		// Only the first call records completion: it detaches the item, records latency and tells
		// the observer, while later calls only set finished.
		if (!p.completed)
		{
			p.completed = true;
			this.detach(p);
            long now = this.component.now();
            // With baseTime 1000, now 6000 and startTime 2000, delay is 5000 and the recorded
            // latency is 3000; items never started record no latency.
            int delay = (int) now - baseTime;
            if (p.startTime < Integer.MAX_VALUE)
            {
            	this.latencyStats.record(now, delay-p.startTime);
            }
            if (this.observer != null)
            {
            	this.observer.addObservation(p.startTime, code, delay);
            }
		}
	}

	/**
	 * Remove the given item from the wait queue and, if queued,
	 * from the pending queue.
	 * @param p
	 */
	final void detach(final BlockBase p)
	{
		// Taking out a panicked item can end superpanic, so a flush is asked for.
		if (p.panicked)
		{
			this.scheduleFlush(); 
		}
		this.waitQueue.remove(p);
		if (p.queued)
		{
			this.pendingQueue.remove(p);
			p.queued = false; 
		}
	}

	/**
	 * Release the given item and schedule a flush.
	 * @param p
	 */
	final void recycle(final BlockBase p)
	{
		p.release();
		this.scheduleFlush();
	}

















	/**
	 * prepare runs first, and the item must not already be queued; during a round the item is
	 * deferred instead of added.
	 */
	private void enqueue(final String label, final BlockBase p)
	{
		p.prepare();
		if (p.queued)
		{
			Assert.require(false, "prirono.balancer.Balancer.java(Balancer.java:720)");
		}
		

		p.queued = true;
		if (this.running)
		{
			this.deferSchedule(p);
		} else
		{
			this.pendingQueue.add(p);
			// A flush is asked for only when the new item lands at the head of the queue order.
			if (p == this.pendingQueue.getFirstKey())
			{
				this.scheduleFlush();
			}
		}
	}

	/**
	 * An item may be attached once, and only while it is unqueued and has no active work; serials
	 * count up from 1.
	 */
	private void attach(final BlockBase p)
	{
		if (p.balancer != null)
		{
			Assert.require(false, "prirono.balancer.Balancer.java(Balancer.java:735)");
		}
		if (p.queued || p.activeCount != 0)
		{
			Assert.require(false, "prirono.balancer.Balancer.java(Balancer.java:736)");
		}

		p.balancer = this;
		p.serial = this.sequence++;
		p.attempts = 0;
	}






	final BlockBase createAndAttach()
	{
		final BlockBase p = this.newItem();
		this.attach(p);
		return p;
	}





	final Cursor pendingEntries()
	{
		return this.pendingQueue.rawIterator();
	}

	final boolean allowsTask(final BlockBase p)
	{
		return this.superpanic ? p.panicked : true;
	}









	




	/**
	 * Takes the task off the pending queue, through the cursor when one is given (it must sit on
	 * the task), stamps its start and hands it to the connection.
	 */
	final void dispatch(BlockBase task, final BalancerConnection j,
			final String label, Cursor it)
	{
		if (this.isShutdown()) return;

		if(task.queued)
		{
			if (it != null)
			{
				if (task != it.current())
				{
					Assert.require(false, "prirono.balancer.Balancer.java(Balancer.java:814)");
				}
				it.removeCurrent();
			} else
			{
				this.pendingQueue.remove(task);
			}
		}
		this.markStarted(task);
		// A finished task is deferred and marked queued, so drainDeferred removes and releases it.
		if (task.finished)
		{
			this.deferSchedule(task);
			task.queued = true;
		} else
		{
			task.queued = false;
			// A connection not yet inserted first gets a new item as a welcome ping; it is
			// dispatched only when ready, so the nested call skips this branch, and otherwise it
			// is queued.
			if (!j.inserted && !task.isReady())
			{
				BlockBase ping = this.newItem();
				this.attach(ping);
				if (ping.isReady())
				{
					this.dispatch(ping, j, "welcome ping", null);
					if (this.isShutdown()) return; 
				} else
				{
					this.enqueue("failed welcome ping", ping);
				}
			}
			j.addWork(task, true);
			// A task that still needs requeueing is deferred, and drainDeferred puts it back on
			// the pending queue.
			if (this.isActive() && task.needsRequeue())
			{

				this.deferSchedule(task);
			}

		}
	}




	/**
	 * Only the first start counts, since Integer.MAX_VALUE marks an unstarted item.
	 */
	final void markStarted(final BlockBase task)
	{
		if (task.startTime == Integer.MAX_VALUE)
		{

			task.startTime = (int) this.component.now() - this.baseTime;
			this.waitQueue.add(task);
		}
	}
	/**
	 * True when more than two connections are open for work.
	 */
	final boolean isOverloaded()
	{
		final int MAX_ALLOWED = 2;
		if(this.listActive().length > MAX_ALLOWED)
		{ 
			return true;
		}
        return false;
	}

	/**
	 * Posts flushTask only while active and started and when no flush is already posted.
	 */
	public final void scheduleFlush()
	{
		
		if(!this.isActive() || !this.isStarted() || this.flushScheduled)
		{
			return;
		}
			
		this.component.runSoon(this.flushTask);
		this.flushScheduled = true;
	}


	/**
	 * Returns true while an item is already saved; otherwise pops the queue head, unless
	 * superpanic is set or the queue is empty.
	 */
	private boolean pollNext()
	{
		if (this.saved != null)
		{
			return true;
		}
		
		
		if(this.superpanic)
		{
			return false;
		}
		
		if(this.pendingQueue.isEmpty())
		{
			return false;
		}
		
		this.saved = (BlockBase) this.pendingQueue.first();
		this.pendingQueue.remove(this.saved);
		this.saved.queued = false;
		return true;
	}
	private void returnSaved()
	{
		if (this.saved == null)
		{
			return;
		}
		this.pendingQueue.add(this.saved);
		this.saved.queued = true;
		this.saved = null;
	}
	private void runRound()
	{
		this.running = true;
		// Set before the early returns, so every round resets reserved; running also stays true on
		// an early return until drainDeferred clears it.
		this.reserved = 2 + 2*this.connections.length; 
		if (!this.isActive() || !this.isStarted())
		{
			return;
		}
		
		if (!this.restart && this.pendingQueue.isEmpty())
		{
			return;
		}
		this.restart = false;
		

		this.updateSuperpanic();

		
		final BalancerConnection[] cs = this.connections;
		if (this.saved != null)
		{
			Assert.require(false, "prirono.balancer.Balancer.java(Balancer.java:945)");
		}
		// Each connection's deadline is checked first; connections that should shut down are
		// skipped and keep their reserved slots.
		for (int i=0; i<cs.length; i++)
		{
			BalancerConnection cand = cs[i];
			cand.checkDeadline();
			if (cand.shouldShutdown())
			{
				continue;
			}

			

			// A connection with more strikes than twice the connection count, such as 7 with 3
			// connections, gets the queue head directly; an item it cannot accept stays saved for
			// the next such connection.
			if (cand.strikes > 2*cs.length && !this.flushing && pollNext())
			{
				if (cand.canAccept(this.saved))
				{
					this.dispatch(this.saved, cand, "kickstart", null);
					this.saved = null;
					if (this.isShutdown())
					{
						return;
					}
				}
			}
			
			if (!cand.isOpenForWork())
			{
				this.reserved -= 2; 
			}
		}
		// An item no connection took goes back on the pending queue before the allocation policy
		// runs.
		this.returnSaved();

		// The allocation policy does the main dispatching and reports whether there was work.
		boolean hasWork = this.allocPolicy.accept(this, cs, this.flushing);

		if (!this.flushing && this.isActive())
		{

			if (!this.pendingQueue.isEmpty())
			{
				this.scheduleNext(cs);
				hasWork = true;
			}

			if (!this.tryBalance(hasWork))
			{
				this.retireWorst();
			}
		}

	}

	private void deferSchedule(final BlockBase p)
	{
		if (this.deferred == null)
		{
			this.deferred = new InsertionOrderSet();
		}
		this.deferred.add(p);
	}

	/**
	 *  Update {@link #superpanic}. If we have been superpanicking, overcome it
	 * if possible.
	 */
	private void updateSuperpanic()
	{
		if (this.flushing)
		{
			this.superpanic = false;
			return;
		}


		// The limit is computed only at the first unpanicked item; with fewer than 3 latency
		// samples the scan stops there.
		int latencyLimit = 0;
		BlockBase lastMarked = null;
		for (IIterator it=this.waitQueue.rawIterator(); it.hasNext();)
		{
			BlockBase p = (BlockBase)it.next();
			if(p.panicked)
			{
				lastMarked = p;
				continue;
			} 
			if (latencyLimit == 0)
			{
                final long n = this.component.now();
				final int MIN_WINDOW_FACT = 3;
				final int MIN_LATENCY = 4000;
				final int WINDOW_FACT = MIN_WINDOW_FACT;
				long nSamples = this.latencyStats.getSampleCount();
				if(nSamples < MIN_WINDOW_FACT)
				{
					break;
				}
				// Items started before this point have waited too long.
				final int waitlimit = Math.max(MIN_LATENCY, WINDOW_FACT*(int) this.latencyStats.getAverage());
				// With an average latency of 2000, waitlimit is max(4000, 6000) = 6000; at 20000
				// after baseTime the limit is 14000, so an item started at 13000 panics and one
				// started at 15000 ends the scan.
				latencyLimit = (int) n - this.baseTime - waitlimit;
			}
			if (p.startTime > latencyLimit)
			{

				
				break; 
			}
			p.panicked = true;
			
			lastMarked = p;
		}
		// Superpanic holds whenever a scanned item is panicked, whether marked now or earlier.
		if (lastMarked == null)
		{
			
			
			if (this.superpanic)
			{
				Log.log(this + " overcame superpanic", 15, this.name);
			}
			this.superpanic = false; 
		} else
		{
			if (!this.superpanic)
			{
				Log.log(" enters superpanic due to " + lastMarked,
						12, this.name);
			}
			this.superpanic = true;
			
		}
	}

	/**
	 * Asks for another flush if anything was deferred, releases deferred items that finished and
	 * re-queues the rest; flushing and running are cleared even when nothing was deferred.
	 */
	private void drainDeferred()
	{
		if (this.deferred != null)
		{
			this.scheduleFlush(); 

			while (!this.deferred.isEmpty())
			{

				BlockBase p = (BlockBase)this.deferred.removeFirst();
				if(p.finished)
				{
	
					this.pendingQueue.remove(p);
					p.queued = false;
					p.release();
				} else
				{
					this.pendingQueue.add(p);
					p.queued = true;
				}
			}
			this.deferred = null;
		}
		this.flushing = false;
		this.running = false;
	}
	/**
	 * Posts a timed flush after the smallest positive waitDelay among connections, capped at
	 * 3600000; when no connection has a positive delay, nothing is posted.
	 */
	private void scheduleNext(final BalancerConnection[] cs)
	{
		if (this.flushScheduled)
	    { 

	    	return;
	    }
	    

	    final int MAX_WAIT = 3600*1000;
	    int waitTime = MAX_WAIT;
	    for (int i=0; i<cs.length; i++)
	    {
			final int candWait = cs[i].waitDelay;
	    	if (candWait > 0)
	    	{

	    		waitTime = Math.min(candWait, waitTime);
	    	}
	    }
	    if (waitTime != MAX_WAIT)
	    {
	    	this.component.runLater(waitTime, this.flushTask);
	    }
	}





	/**
	 * Runs the onStart hook and arms a status runnable through scheduleRunnable before asking for
	 * the first flush.
	 */
	@Override
    public final void doStart()
	{
		this.onStart();
		this.scheduleRunnable(1073741824L, this.statusRunnable(40043));
		this.scheduleFlush(); 
	}

	/**
	 * Cancels any posted flush, folds deferred items into the pending queue, and releases and
	 * clears them all before the superclass shutdown.
	 */
	@Override
	protected void onShutdown()
	{
		this.component.cancel(this.flushTask);
		if(this.deferred!=null)
		{
			this.pendingQueue.addAll(this.deferred);
		}
		this.deferred = null;
		for (IIterator it=this.pendingQueue.rawIterator(); it.hasNext();)
		{
			final BlockBase p = (BlockBase)it.next();
			p.queued = false;
			p.release();
		}
		this.pendingQueue.clear();
		super.onShutdown();
	}

	/**
	 * Runs the flush that scheduleFlush posted; a new one may be posted from then on.
	 */
	static void runScheduledRound(Balancer balancer)
	{
		balancer.flushScheduled = false;
		balancer.flush();
	}
	static void setFlushScheduled(Balancer balancer, boolean scheduled)
	{
		balancer.flushScheduled = scheduled;
	}

	/**
	 * Leaves running set; drainDeferredOf is what clears running and flushing.
	 */
	static void runRoundOf(Balancer balancer)
	{
		balancer.runRound();
	}

	static void drainDeferredOf(Balancer balancer)
	{
		balancer.drainDeferred();
	}
}
