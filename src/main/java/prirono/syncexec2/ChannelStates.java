package prirono.syncexec2;

/**
 * The states of a channel, in the status codes of components: 10002 is a channel that still
 * drains what is pending before it closes, final codes are channels that are over.
 */
public final class ChannelStates
{
  private ChannelStates() {}

  /**
   * True for a channel that is closing but still has data to deliver.
   */
  public static boolean isLingering( int state )
  {
    return state == 10002;
  }

  /**
   * True for a channel that is over and takes no more traffic.
   */
  public static boolean isTerminal( int state )
  {
    return StatusCodes.isTerminal( state );
  }
}
