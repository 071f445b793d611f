/*
 * Closes a Prirono system by adding shutdown tasks to the session owner in a fixed order: the log
 * shutdown first, then the optional callback, then a stop signal.
 */
package prirono.playback;

import prirono.Log;
import prirono.client.ProblemFactory;
import prirono.syncexec2.Signal;

public class CloseSystemTask implements Runnable
{

	/*PKG*/final PrironoSystem system;
	private final Runnable callback;

	CloseSystemTask(final PrironoSystem system, final Runnable callback)
	{
		this.system = system;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		Log.log("Closing Prirono system object", 15, "oswrap");

		system.core.addShutdownTask(new ShutdownLogTask( this));

		// A null callback is skipped, so only the log task and the stop signal are added.
		if (this.callback != null) {
			system.core.addShutdownTask(this.callback);
		}

		system.core.addShutdownTask(Signal.forProblem(ProblemFactory.userStop()));
	}

}
