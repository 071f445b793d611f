package prirono.playback;

/**
 * This class holds simple static methods to help creating and dispatching
 * objects.
 */
public final class SystemUtils
{

	public static Problem createProblem(final prirono.client.Problem problem)
	{
		// getMessage on problems created here returns "".
		return new Problem(problem, "");
	}

	public static void dispatch(final PrironoSystem ocs, final Runnable dispatchable)
	{
		// A null runnable is dropped silently.
		if (dispatchable != null) {
			ocs.core.dispatch(dispatchable);
		}
	}

}
