/*
 * A LogHandler2 whose methods all do nothing, so submitted metrics are discarded.
 */
package prirono;

public final class EmptyListener implements LogHandler2
{
	public EmptyListener()
	{
	}

	@Override
	public void submit(Metrics metrics)
	{
	}

	@Override
	public void start()
	{
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void shutdown()
	{
	}
}
