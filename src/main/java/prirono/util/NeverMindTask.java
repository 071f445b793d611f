/*
 * Runnable that, when it runs, wraps the component and its result in a Signal and hands that
 * Signal to the consumer.
 */
package prirono.util;

import prirono.syncexec2.ResultConsumer;
import prirono.syncexec2.ShutdownComponent;
import prirono.syncexec2.Signal;

public class NeverMindTask implements Runnable
{
	private final ResultConsumer target;
	private final ShutdownComponent id;

	NeverMindTask(ResultConsumer target, ShutdownComponent id)
	{
		this.target = target;
		this.id = id;
	}

	@Override
	public void run()
	{
		// getResult is read when the task runs, not when it is built.
		target.onResult(Signal.of(id, id.getResult()));
	}

	@Override
	public String toString()
	{
		return "arNevermind on " + target;
	}
}
