package prirono.syncexec2;

import prirono.DataChannel;

/**
 * Reads the HTTP header of a stream; the ready task runs once the reader is done, with or
 * without a header.
 */
public final class StreamReader extends HttpResponseReader
{
  public StreamReader( DataChannel channel, boolean isRequest, boolean closeAfter, boolean retry )
  {
    super( channel, isRequest, closeAfter, retry );
  }

  /**
   * Runs the task once the reader is done, or at once if it is.
   */
  public void setReadyTask( Runnable task )
  {
    registerRunnable( task );
  }

  /**
   * Ends the read with TIMEOUT unless the header is there within the time.
   */
  public void setTimeout( int milliSeconds )
  {
    scheduleTimeout( milliSeconds );
  }

  /**
   * True unless the read has failed.
   */
  public boolean isOk()
  {
    return !isShutdown() || isSuccessful();
  }

  public boolean hasHeader()
  {
    return getHeader() != null;
  }

  /**
   * The state of the read as text.
   */
  public String status()
  {
    return describeStatus();
  }
}
