package prirono.osa2.listeners;

import prirono.playback.Problem;

/**
 * Gets the problems of a system, stream player or stream pusher.
 */
public interface ProblemListener
{
	/**
	 * Called with a problem. Its message is translated when a problem message language is set.
	 * 
	 * @param problem
	 *            the problem.
	 */
	public void gotProblem(Problem problem);
}
