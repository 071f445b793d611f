/*
 * Balancer that decides when to ask for another connection and to which target. tryBalance
 * compares pending requests plus active connections with a limit: maxConnections when prepare is
 * true, else 2. If there is room, it asks pickBestConnection for a target, and requestConnection
 * marks that target as pending until releaseRequest clears it. A failure stamps the target and
 * counts toward a limit scaled by the number of targets, then either fails the balancer or
 * schedules another flush. With no usable target and no connections at all, it arms a status timer
 * and a one-second retry.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IMapIterator;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.CharArrayBuilder;

public abstract class ConnectionBalancer extends Balancer
{
	protected ConnectionBalancer(SyncTSComponent owningComp, int batchDelay, int maxActive, String balancerName)
	{
		super( owningComp, batchDelay, balancerName );
		maxConnections = maxActive;
	}
	
	/**
	 * Values are BossyTarget entries; its size drives both target selection and the failure limit.
	 */
	protected final HashMap connections2 = new HashMap();
	final int maxConnections;
	int failureCount = 0;
	/**
	 * Flipped after each successful request and passed to getWeight, so consecutive picks score
	 * targets with alternating weights.
	 */
	boolean lastRequestFlag;
	/**
	 * Requests made but not yet released; a target adds one to this count while its flag is set.
	 */
	private int pendingRequests;
	private Runnable noConnectionTimer;
	private Runnable retryTask;	
	private boolean openAllowed;
	
	final void releaseRequest(BossyTarget bossyTarget)
	{
		// Decrements only while the flag is set, so releasing the same target twice counts once.
		if ( bossyTarget.flag )
		{
			pendingRequests--;
			bossyTarget.flag = false;
		}
	}
	
	private BossyTarget pickBestConnection(BalancerConnection exclude)
	{
		switch ( connections2.size() )
		{
		// With a single target it is returned unless attached; its timestamp and expiry are not
		// checked in that case.
		case 0:
			return null;
		case 1:
		{
			BossyTarget bossyTarget = (BossyTarget)connections2.getFirstValue();
			return bossyTarget.isAttached() ? null : bossyTarget;
		}
		default:
			long now = component.nowMillis();
			int availCount = 0;
			for ( IMapIterator iterator = connections2.iterator(); iterator.hasNext(); )
			{				
				BossyTarget bossyTarget = (BossyTarget)iterator.next();
				// level is reused as a scratch count of active connections per target and is reset
				// to 0 at the start of each pick.
				bossyTarget.level = 0;
				if ( !( bossyTarget.isAttached() || bossyTarget.isExpired( now ) ) )
					availCount++;
			}
			if ( availCount == 0 )
				return null;
			// count how many active connections use each target
			int reservedCount = 0;
			final BalancerConnection[] listActive1 = listActive();
			// The connection passed as exclude is left out, so its own target does not count as
			// used when looking for a replacement.
			for ( int j = 0, j2 = listActive1.length; j < j2; j++ )
			{
				final BalancerConnection activeConn = listActive1[j];	
				if ( activeConn != exclude )
				{
					final BossyTarget connection1 = (BossyTarget)activeConn.connection;
					if ( connection1.level == 0 )
						reservedCount++;
					connection1.level++;
				}
			}
			// while few targets are in use, only pick targets without an active connection
			final boolean levelTest = reservedCount < 3 && reservedCount < availCount;
			int bestScore = Integer.MIN_VALUE;
			BossyTarget best = null;
			for ( IMapIterator iterator = connections2.iterator(); iterator.hasNext(); )
			{				
				BossyTarget bossyTarget = (BossyTarget)iterator.next();
				// A candidate needs a zero timestamp (onConnectionFailed sets it to the current
				// time), must be unattached, must pass the level test and must have fewer active
				// connections than its ranking.
				if ( bossyTarget.timestamp == 0 && !bossyTarget.isAttached() && ( !levelTest || bossyTarget.level == 0 ) && bossyTarget.level < bossyTarget.ranking )
				{
					final int score = bossyTarget.getCapacity() - bossyTarget.getWeight( lastRequestFlag );
					if ( score >= bestScore )
					{
						bestScore = score;
						best = bossyTarget;
					}
				}
			}
			return best;
		}
	}
	
	private boolean requestConnection(BossyTarget bossyTarget, String reason)
	{
		if ( bossyTarget != null )
		{
			if ( bossyTarget.flag )
				Assert.require( false, "prirono.balancer.bossy.BossyBalancer.java(BossyBalancer.java:167)" );
			final CharArrayBuilder charBuffer = new CharArrayBuilder();
			charBuffer.appendText( "Request connection to " ).appendObject( bossyTarget ).appendText( reason );
			dumpConnections( charBuffer );
			Log.log( charBuffer, 100, name );
			// The flag set here is what releaseRequest later checks before decrementing
			// pendingRequests.
			bossyTarget.flag = true;
			pendingRequests++;
			bossyTarget.refresh();
			lastRequestFlag = !lastRequestFlag;
			return true;
		}
		else
			return false;
	}
	
	final void onConnectionFailed(BossyTarget bossyTarget, boolean releaseFlag)
	{
		if ( releaseFlag )
			releaseRequest( bossyTarget );
		Log.log( new StringBuilder().append( "Connection to " ).append( bossyTarget ).append( " failed for " ).append( this ).toString(), 15, name );
		bossyTarget.timestamp = component.nowMillis();
		failureCount++;
		// The balancer fails with status 40100 only when failures exceed the limit and no
		// connection is left; otherwise another flush is scheduled.
		if ( tooManyFailures() && connectionCount() == 0 )
		{
			Log.log( new StringBuilder().append( "Too many consecutive failures for " ).append( this ).append( "; shutting down" ).toString(), 12, name );
			failWithStatus( 40100 );
		}		
		else
			scheduleFlush();
	}

	private boolean tooManyFailures()
	{		
		// Limit is four per known target plus twelve; with 3 targets, failureCount must exceed 24.
		return failureCount > ( connections2.size() * 4 + 12 );
	}
	
	@Override
	protected final void removeConnection(BalancerConnection conn)
	{
		((BossyTarget)conn.connection).clearIfHeld( conn );
		super.removeConnection( conn );
	}


	@Override
	protected final boolean tryBalance(boolean prepare)
	{
		openAllowed = prepare;
		// Example: prepare false with 1 pending request and 1 active connection gives usage 2 >=
		// 2, so no request is made and false is returned.
		int maxQClose = prepare ? maxConnections : 2;
		int usage = pendingRequests + listActive().length;
		if ( usage >= maxQClose )
			return false;
		BossyTarget bestMatch = pickBestConnection( null );
		if ( bestMatch != null )
		{
			// A target was found, so any armed no-connection timer is cancelled.
			if ( noConnectionTimer != null )
			{
				component.cancel( noConnectionTimer );
				noConnectionTimer = null;
			}
			return requestConnection( bestMatch, new StringBuilder().append( " for we have only " ).append( usage ).append( "<" ).append( maxQClose ).toString() );
		}
		else
		{
			// With no target and no connections, a status runnable for 40127 is scheduled at 5100
			// ms, but only if none is armed yet. The retry task is rescheduled at 1000 ms on each
			// such call. This branch returns true even though no request was made.
			if ( usage == 0 )
			{
				Log.log( "Oops, cannot open new connection, and we have none!", 12, name );
				if ( noConnectionTimer == null )
				{
					noConnectionTimer = statusRunnable( 40127 );
					component.schedule( 5100L, noConnectionTimer );
				}
				if ( retryTask == null )
					retryTask = new DeliverTask(this);
				component.schedule( 1000L, retryTask );
			}
			return true;
		}
	}

	@Override
	protected final void onAutoRetire(BalancerConnection conn)
	{
		// Skipped when there is at most one target or after too many failures.
		if ( connections2.size() <= 1 || tooManyFailures() )
			return;
		BossyTarget alternative = pickBestConnection(conn);
		if ( alternative != null && alternative != conn.connection )
		{
			// With a free slot a new request is made. Otherwise conn is only asked to stop if it
			// is idle.
			if ( connectionCount() < maxConnections )
				requestConnection( alternative, new StringBuilder().append( " - it may be better than " ).append( conn ).toString() );
			else
			{
				Log.log( new StringBuilder().append( "Auto-retire " ).append( conn ).append( " - we want to try " ).append( alternative ).toString(), 100, this.name );
				conn.stopIfIdle();
			}
		}
	}
	
	@Override
	protected void onShutdown()
	{
		if ( noConnectionTimer != null )
			component.cancel( noConnectionTimer );
		if ( retryTask != null )
			component.cancel( retryTask );
		super.onShutdown();
	}

	static boolean isOpenAllowed(ConnectionBalancer connectionBalancer)
	{
		return connectionBalancer.openAllowed;
	}

}
