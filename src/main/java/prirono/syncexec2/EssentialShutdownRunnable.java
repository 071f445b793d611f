/*
 * Runnable registered on a target whose end ends its owner. When run, it shuts the owner down
 * because of the target, passing the stored reason. If the owner is already shut down, it only
 * unregisters itself from the target.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.Log;
import prirono.util.Hashes;

public final class EssentialShutdownRunnable implements Runnable
{
	EssentialShutdownRunnable( ShutdownableComponent owner, Completable target, String reason) {
		this.target = target;
		this.owner = owner;
		// The hash mixes the two hash codes once, at construction. Equal owner and target pairs
		// therefore hash alike, which fits equals. The reason takes part in neither.
		hash = Hashes.mixPair( owner.hashCode(), this.target.hashCode());
		this.reason = reason;
	}
	
	private final Completable target;

	private final ShutdownableComponent owner;

  public void run()
	{
		if( owner.isShutdown())
		{
			// no sense in watching any more
			target.removeRunnable( this);
		}
		else 
		{
			// Running while the target is not yet shut down only raises a warning; the owner is
			// still dequeued and shut down.
			if( !target.isShutdown())
			  {
			  Assert.warn( false, "prirono.syncexec2.shutdown.ImmShutdown.java(ImmShutdown.java:167)");
			  }
		    owner.dequeue( this);
		Log.log(owner + " shuts down("
				+ target.describeStatus() + ") because so did essential " + target, 15, "ImmShutdwn");
		owner.shutdownBecause(target, reason);
		}
	}
	
	final private int hash;

	private final String reason;
	
	@Override
	public String toString() {
		StringBuilder build = new StringBuilder();
		build.append("[[");
		build.append( target);
		build.append( " is essential for ");
		build.append( owner);
		build.append("]]");
		return build.toString();
	}
	
	@Override
	public int hashCode() {
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj instanceof EssentialShutdownRunnable)
		{
			EssentialShutdownRunnable e = (EssentialShutdownRunnable) obj;
			// Identity is owner and target compared by reference. A second runnable for the same
			// pair counts as a duplicate even if its reason differs.
			if( e.owner == owner && e.target == target)
			{
				return true;
			}
		}
		return false;
	}


}
