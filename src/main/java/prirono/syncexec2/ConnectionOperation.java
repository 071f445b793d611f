package prirono.syncexec2;

import prirono.DataChannel;
import prirono.util.DataReader;

/**
 * The HTTP session that serves one incoming connection.
 */
public final class ConnectionOperation extends HttpSession
{
  public ConnectionOperation( DataChannel connection, boolean server )
  {
    super( connection, server );
  }

  /**
   * Data that arrived before the connection was handed over.
   */
  public void feed( DataReader data )
  {
    prependInput( data );
  }

  /**
   * True while the connection is served.
   */
  public boolean isAlive()
  {
    return isRunning();
  }
}
