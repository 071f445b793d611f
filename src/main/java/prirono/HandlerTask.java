/*
 * A task that hands every element of a set to the forwarding scheduler, using one shared
 * completion callback.
 */
package prirono;

import prirono.collections.util.IIterator;
import prirono.collections.util.InsertionOrderSet;

public class HandlerTask implements Runnable
{
	final AbstractSyncState owner;
	private final InsertionOrderSet list;
	private final prirono.syncexec2.CompletionResult callback;

	HandlerTask(AbstractSyncState owner, InsertionOrderSet list,
			prirono.syncexec2.CompletionResult callback)
	{
		super();
		this.owner = owner;
		this.list = list;
		this.callback = callback;
	}

	public void run()
	{
		IIterator iter = this.list.rawIterator();
		while (iter.hasNext())
		{
			// Each element is itself cast to an InsertionOrderSet, so the outer set must hold only
			// such sets.
			prirono.syncexec2.ForwardingScheduler.dispatchTask(
					(InsertionOrderSet) iter.next(), this.callback);
		}
	}
}
