/*
 * Runnable that wraps one call, removing the given readable from the stream, so that the call can
 * run later. toString names both the readable and the stream.
 */
package prirono.util;

import prirono.ByteStream;
import prirono.Cancellable;

public class UnsetReadableTask implements Runnable
{
	private final ByteStream reader;
	private final Cancellable readable;

	UnsetReadableTask(ByteStream reader, Cancellable readable)
	{
		this.reader = reader;
		this.readable = readable;
	}

	@Override
	public void run()
	{
		reader.unsetReadable(readable);
	}

	@Override
	public String toString()
	{
		return "arUnsetReadable of " + readable + " from " + reader;
	}
}
