package prirono.syncexec2;

import prirono.DataChannel;

/**
 * An attempt to get through a connection: it waits for the header of the answer and can be
 * closed while it waits.
 */
public class ConnectAttempt extends HttpResponseReader
{
  public ConnectAttempt( DataChannel channel, boolean isRequest, boolean closeAfter, boolean retry )
  {
    super( channel, isRequest, closeAfter, retry );
  }

  /**
   * Gives up the attempt.
   */
  public final void close()
  {
    shutdown( Signal.CLOSE.getStatusCode(), Signal.CLOSE );
  }
}
