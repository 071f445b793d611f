package prirono.syncexec2;

import prirono.DataChannel;
import prirono.util.OctoBuffer;

/**
 * Writes a buffer into a channel and finishes once all of it is written; a failed write ends it
 * with the write's final state.
 */
public final class BufferWriter extends TimedOperation
{
  private final DataChannel channel;
  private final OctoBuffer buffer;

  public BufferWriter( DataChannel channel, OctoBuffer buffer )
  {
    super( channel.getComponent() );
    this.channel = channel;
    this.buffer = buffer;
  }

  @Override
  protected void doStart()
  {
    startOperationWith( new OperationAttemptSequential( channel, buffer ), statusRunnable( 40001 ) );
  }

  @Override
  public String toString()
  {
    return "BufferWriter to " + channel;
  }
}
