/*
 * Runnable that, when run, logs the close request and queues the optional close callback and then
 * a user-stop signal on the owner's core, callback first.
 */
package prirono.playback;

import prirono.Log;
import prirono.client.ProblemFactory;
import prirono.syncexec2.Signal;

public class CloseTask implements Runnable {
	final StreamSuperClass owner;
	private final Runnable closeCallback;
	
	CloseTask(final StreamSuperClass owner, final Runnable closeCallback) {
		this.owner = owner;
		this.closeCallback = closeCallback;
	}

	public void run() {
		Log.log("User called close. ", 15, "stmsupw");
		if(closeCallback != null) {
			owner.getCore().addTask(closeCallback);
		}
		owner.getCore().addTask(Signal.fromProblem(ProblemFactory.userStop()));
	}
}
