/*
 * When run, calls ListenInfoResolver.resolveFor with the resolver this task was created for.
 */
package prirono.playback;

public class ProcessTask implements Runnable
{

	/*PKG*/final ListenInfoResolver owner;

	ProcessTask(final ListenInfoResolver owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		ListenInfoResolver.resolveFor(this.owner);
	}

}
