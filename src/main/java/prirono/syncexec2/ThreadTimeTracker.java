/*
 * Accounts a thread's time on throttle counters as the thread cycles through its states. startWork
 * moves state 2 to 0, startIdle moves 0 to 1, and endIdle moves 0 or 1 back to 2. Each timestamp
 * comes from the component's clock. The agent-level counters are workinterval and waitoverhead2;
 * the rest sit in the agent's time sub-scope. TimeTrackerUpdater, added as an agent listener,
 * charges work time between these transitions.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.Marker2;
import prirono.PipeWrapper;
import prirono.StatsScope;
import prirono.ThrottleControl;

/**
 * Accounts the time a thread spends working and waiting.
 * 
 * States: 2 = awake, 0 = working, 1 = idle.
 * 
 */
public final class ThreadTimeTracker implements Marker2, TimeAccounting {
	
	private SyncTSComponent component;
	private ThrottleControl idleTimer;
	private ThrottleControl wakeupNotifyTimer;
	private ThrottleControl wakeupWaitTimer;
	private ThrottleControl wakeupWaitNotifyTimer;
	ThrottleControl workTimer;
	ThrottleControl workIntervalTimer;
	private ThrottleControl waitOverheadTimer;

	/**
	 * A value of -1 means not yet set. lastSwitch stays -1 until the first endIdle, so startWork
	 * and the updater charge nothing before that.
	 */
	private long workStart = -1;
	long lastSwitch = -1;
	long lastIdleStart = -1;
	private long idleStart = -1;
	// this is my wakeupTime
	private long wakeupDeadline = 3155695200000L;

	/**
	 * Read and checked directly by TimeTrackerUpdater, which expects 2.
	 */
	int state;
	
	private final Runnable updater;

	public ThreadTimeTracker( SyncTSComponent component, PipeWrapper agent, boolean isHighLevel)
	{
		this.state = 2;
		this.component = component;
		this.updater = new TimeTrackerUpdater( this);
		agent.addListener( updater);
		// For a high-level thread, 32 is ORed into the flags of the two agent-level counters only.
		long extra =  isHighLevel ? 32 : 0; 
		workIntervalTimer = agent.counter( "workinterval", 0x100000024L | extra);
		waitOverheadTimer = agent.counter( "waitoverhead2", 0x100000004L | extra);
		StatsScope t = agent.subScope( "time");
		idleTimer = t.counter( "idle", 52L);
		wakeupWaitTimer = t.counter( "wakeup_wait", 52L);
		wakeupNotifyTimer = t.counter( "wakeup_notify", 52L);
		wakeupWaitNotifyTimer = t.counter( "wakeup_wait_notify", 52L);
		workTimer = t.counter( "work", 52L);
	}

	public void startWork(long deadline) {
		if( state != 2)
		{
			Assert.check( false,"State was " + state);
		}
		
		state = 0;
		workStart =  getNanoTime();
		if( lastSwitch != -1)
		{
			workTimer.consume( workStart - lastSwitch);
			workIntervalTimer.consume( workStart - lastIdleStart);
		}
		// A deadline of 0 means no limit and falls back to the field's initial large value.
		// Otherwise the deadline is relative to workStart: workStart 1000 with deadline 500 gives
		// 1500.
		wakeupDeadline = workStart + (deadline == 0 ? 3155695200000L : deadline);
	}

	public void startIdle() {
		// Outside state 0 the call is ignored, whereas startWork and endIdle assert on a wrong
		// state.
		if( state != 0)
		{
			return;
		}
		state = 1;
		idleStart = getIdleTime();
	}
	
	public void endIdle()
	{
		if( state != 1 && state != 0)
		{
			Assert.check( false,"State was " + state);
		}
		long last_idle = getNanoTime();
		if( state == 0)
		{
			// Leaving state 0 directly records no idle time, so the idle interval below comes out
			// as 0.
			idleStart = last_idle; // don't confuse work for idle
		}
		if( workStart != -1)
		  {
		  // idleTimer is charged from workStart up to the earlier of idleStart and wakeupDeadline.
		  idleTimer.consume( Math.min( idleStart, wakeupDeadline) - workStart);
		  }
		
		// Splits the idle span against the deadline. Example: idleStart 100, last_idle 200,
		// deadline 150 give duration 100, missed 50 and overlap 50. So wakeupNotify gets 50,
		// wakeupWait 0, wakeupWaitNotify 50 and waitOverhead 100.
		final long idleIntervalDuration = last_idle - idleStart;
		final long missedNanoDeadline = Math.max( last_idle - wakeupDeadline, 0);
		final long overlap = Math.min( missedNanoDeadline, idleIntervalDuration);
		wakeupNotifyTimer.consume( idleIntervalDuration - overlap);
		wakeupWaitTimer.consume( missedNanoDeadline - overlap);
		wakeupWaitNotifyTimer.consume( overlap);
		waitOverheadTimer.consume( Math.max( idleIntervalDuration, missedNanoDeadline)); 
		state = 2;
		lastSwitch = last_idle;
		lastIdleStart = last_idle;
		return;
	}

	/**
	 * All three time getters read the same component clock.
	 */
	public long getWakeupTime() {
		return component.readClock();
	}
	
	public long getNanoTime() {
		return component.readClock();
	}
	
	public long getIdleTime() {
		return component.readClock();
	}

}
