/*
 * Stores the given problem listener in the session owner when run; a null listener is stored as
 * is, which clears the previous one.
 */
package prirono.playback;

import prirono.osa2.listeners.ProblemListener;

public class SetProblemListenerTask implements Runnable
{

	/*PKG*/final PrironoSystem system;
	private final ProblemListener listener;

	SetProblemListenerTask(final PrironoSystem system, final ProblemListener listener)
	{
		this.system = system;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		this.system.core.problemListener = this.listener;
	}

}
