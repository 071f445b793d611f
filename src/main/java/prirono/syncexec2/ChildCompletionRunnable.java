package prirono.syncexec2;

import prirono.util.Hashes;

/**
 * Ties a child to its owner: when the owner's shutdown starts while the child still runs, the
 * owner's shutdown is held open and the child is told to shut down; when the child completes, it
 * lets go of the owner again. Equal by owner and child, so a new one finds the registered one.
 */
public final class ChildCompletionRunnable implements Runnable
{
	final ShutdownHandler2 owner;
	private final Completable child;
	private final int hash;
	/**
	 * True while this holds the owner's shutdown open.
	 */
	private boolean preventing = false;

	ChildCompletionRunnable( ShutdownHandler2 owner, Completable child)
	{
		this.owner = owner;
		this.child = child;
		hash = Hashes.mixPair( owner.hashCode(), child.hashCode());
	}

	public void run()
	{
		if( child.isShutdown())
		{
			// the child is over, so it no longer holds the owner
			if( owner.completionRunnables != null)
			{
				owner.completionRunnables.remove( this);
			}
			if( preventing)
			{
				preventing = false;
				owner.removePreventor( this);
			}
			return;
		}
		if( owner.isShutdown())
		{
			// The preventor is added before the child is told, since the child may complete and
			// run this again at once.
			if( !preventing && owner.addPreventor( this))
			{
				preventing = true;
			}
			child.notifyShutdown();
		}
	}

	@Override
	public int hashCode()
	{
		return hash;
	}

	@Override
	public boolean equals( Object obj)
	{
		if( obj instanceof ChildCompletionRunnable)
		{
			ChildCompletionRunnable c = (ChildCompletionRunnable) obj;
			return c.owner == owner && c.child == child;
		}
		return false;
	}

	@Override
	public String toString()
	{
		return "[[" + child + " is a child of " + owner + "]]";
	}
}
