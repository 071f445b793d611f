package prirono.syncexec2;

import prirono.Log;

/**
 * Watches a child for completion and shuts its owner down when the child completes first: with
 * the given code if it is not 0, otherwise with the child's own final state.
 */
public final class ChildWatcher implements Runnable
{
	final ShutdownHandler2 owner;
	/**
	 * True if the child is a sub-component of the owner.
	 */
	private final boolean nest;
	private final Completable child;
	private final int code;
	private final String phase;

	ChildWatcher( ShutdownHandler2 owner, boolean nest, Completable child, int code, String phase)
	{
		this.owner = owner;
		this.nest = nest;
		this.child = child;
		this.code = code;
		this.phase = phase;
	}

	public void run()
	{
		if( owner.isShutdown())
		{
			// no sense in watching any more
			child.removeRunnable( this);
			return;
		}
		// Run from the owner's side while the child still runs: nothing to report yet.
		if( !child.isShutdown())
		{
			return;
		}
		if( nest)
		{
			Log.log( owner + " shuts down(" + child.describeStatus() + ") because so did its sub-component " + child, 15, "StdShtdn");
		}
		if( code != 0)
		{
			owner.statusRunnable( code, Reasons.reasonOf( child, phase)).run();
		}
		else
		{
			owner.shutdownWithStatusOf( child, phase);
		}
	}

	@Override
	public String toString()
	{
		return "[[" + owner + " watches " + child + "]]";
	}
}
