package prirono.syncexec2;

import prirono.DataChannel;

/**
 * Receives the HTTP header that answers a request sent on a connection.
 */
public final class ReceiveOperation extends HttpResponseReader
{
  public ReceiveOperation( DataChannel channel, boolean isRequest, boolean closeAfter, boolean retry )
  {
    super( channel, isRequest, closeAfter, retry );
  }
}
