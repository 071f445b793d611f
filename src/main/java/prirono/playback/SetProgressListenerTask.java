/*
 * Stores the listener as the session owner's startupListener when run, replacing any earlier one,
 * so setStartupListener takes effect only once the component runs this task.
 */
package prirono.playback;

import prirono.osa2.listeners.ProgressListener;

/**
 * Task for {@link ProgressListener}.
 * 
 * @see PrironoSystem#setStartupListener(ProgressListener)
 */
public class SetProgressListenerTask implements Runnable
{

	/*PKG*/final PrironoSystem system;
	private final ProgressListener listener;

	SetProgressListenerTask(final PrironoSystem system, final ProgressListener listener)
	{
		this.system = system;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		this.system.core.startupListener = this.listener;
	}

}
