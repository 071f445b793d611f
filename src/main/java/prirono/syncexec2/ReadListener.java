package prirono.syncexec2;

import prirono.ByteStream;
import prirono.Cancellable;
import prirono.util.OctoBuffer;

/**
 * The read listener of a ReadOperation: each time its source has data, it reads as much as the
 * operation still takes. End of data before the minimum finishes the operation with 40103, reaching
 * the minimum finishes it with 40001.
 */
public final class ReadListener implements Cancellable
{
  final ReadOperation owner;
  /**
   * Set once the read has finished, so later calls from the source do nothing.
   */
  private boolean done;

  ReadListener( ReadOperation owner )
  {
    this.owner = owner;
  }

  /**
   * Makes the listener read again, for a read that starts anew.
   */
  public void reset()
  {
    done = false;
  }

  public void cancel()
  {
    if( done || owner.isShutdown() )
      return;
    final ByteStream source = ReadOperation.sourceOf( owner );
    final OctoBuffer buffer = ReadOperation.bufferOf( owner );
    while( true )
    {
      final int count = source.readBufferLimited( buffer, ReadOperation.maxBytesOf( owner ) );
      if( count < 0 )
      {
        done = true;
        ReadOperation.shutdownOf( owner, 40103 );
        return;
      }
      if( count == 0 )
        return;
      ReadOperation.setMinBytes( owner, ReadOperation.minBytesOf( owner ) - count );
      ReadOperation.setMaxBytes( owner, ReadOperation.maxBytesOf( owner ) - count );
      owner.onRead();
      if( ReadOperation.minBytesOf( owner ) <= 0 )
      {
        done = true;
        ReadOperation.shutdownOf( owner, 40001 );
        return;
      }
      if( owner.isShutdown() )
        return;
    }
  }

  @Override
  public String toString()
  {
    return "ReadListener of " + owner;
  }
}
