/*
 * Runnable that, when run, logs the call and stores the given problem listener in the
 * problemListener field of the owner's stream core.
 */
package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.ProblemListener;

public class SetProblemListenerTask2 implements Runnable {
	final StreamSuperClass owner;
	private final ProblemListener listener;
	
	SetProblemListenerTask2(final StreamSuperClass owner, final ProblemListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	public void run() {
		Log.log("setProblemListener called", 15, "stmsupw");
		/* Replace with possibly null listener, thus disabling any existing listener. */
		owner.getCore().problemListener = listener;
	}
}
