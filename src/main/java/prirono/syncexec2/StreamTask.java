package prirono.syncexec2;

import prirono.DataChannel;

/**
 * Reads the HTTP header of a freshly connected stream.
 */
public final class StreamTask extends HttpResponseReader
{
  public StreamTask( DataChannel channel, boolean isRequest, boolean closeAfter, boolean retry )
  {
    super( channel, isRequest, closeAfter, retry );
  }

  /**
   * Ends the read with TIMEOUT unless the header is there within the time.
   */
  public void setTimeout( int milliSeconds )
  {
    scheduleTimeout( milliSeconds );
  }
}
