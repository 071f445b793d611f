package prirono.playback;

public class OpenTask implements Runnable
{

	/*PKG*/final PrironoSystem system;

	OpenTask(final PrironoSystem system)
	{
		this.system = system;
	}

	@Override
	public void run()
	{
		// Runs on the component thread, not on the thread that called PrironoSystem.open.
		this.system.core.open();
	}

}
