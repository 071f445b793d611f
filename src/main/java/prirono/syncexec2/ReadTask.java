package prirono.syncexec2;

import prirono.ByteStream;
import prirono.util.OctoBuffer;

/**
 * Reads a fixed number of bytes from a stream; the data is there once the task has succeeded.
 */
public final class ReadTask extends ReadOperation
{
  public ReadTask( ByteStream source, int length )
  {
    super( source, length );
  }

  public boolean succeeded()
  {
    return isSuccessful();
  }

  /**
   * The bytes read.
   */
  public OctoBuffer getData()
  {
    return getBuffer();
  }

  /**
   * Ends the read with TIMEOUT unless it is done within the time.
   */
  public void setTimeout( int milliSeconds )
  {
    scheduleTimeout( milliSeconds );
  }
}
