/*
 * Runnable that settles one dependency of a DependentOperation. On success the owner stops
 * watching it, records it and its value, and finishes with 40001. On failure the dependency's
 * status is recorded and it leaves the pending set.
 */
package prirono.syncexec2;

public class DeferredCompletionRunnable implements Runnable {
	final DependentOperation owner;
	private final Dependency dependency;
	private final Object value;
	
	DeferredCompletionRunnable(DependentOperation owner, Dependency dependency, Object value) {
		this.owner = owner;
		this.dependency = dependency;
		this.value = value;
	}

	public void run(){
		// Once the owner is shut down, the outcome of the dependency no longer matters.
		if( owner.isShutdown())
		{
			return;
		}
		if( dependency.isSuccessful())
		{
			DependentOperation.unwatch( owner, (Completable) dependency);
			DependentOperation.setCompleted( owner, dependency);
			DependentOperation.setResult( owner, value);
			DependentOperation.finish( owner, 40001);
		}
		else 
		{
			DependentOperation.recordStatus( owner, dependency.getStatusCode());
			// The first-element check and startNext happen while the failed dependency is still in
			// the pending set; it is removed only afterwards.
			if( DependentOperation.getPending( owner).first() == dependency)
			{
				DependentOperation.startNext( owner);
			}
			DependentOperation.getPending(owner).remove( dependency);
		}
	}
}
