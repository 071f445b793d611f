/*
 * Runs one scheduled balancer round, but only for an active balancer. It first clears the
 * flush-scheduled flag, then runs the round and drains deferred work. If the pending count is
 * negative afterwards, the balancer is reset.
 */
package prirono;

public class ComponentUpdater implements Runnable
{
	final Balancer component;
	ComponentUpdater(Balancer balancer) 
	{
		component = balancer;
	}
	
	public void run()
	{
		if ( !component.isActive() )
			return;
		Balancer.setFlushScheduled( component, false );
		Balancer.runRoundOf( component );
		Balancer.drainDeferredOf( component );
		if ( component.pendingCount() < 0 )
			component.onReset();
	}
}
