package prirono.syncexec2;

/**
 * Status codes as seen by a stream: a stream is terminal once its code is a final one.
 */
public final class StreamCodes
{
  private StreamCodes() {}

  public static boolean isTerminal( int code )
  {
    return StatusCodes.isTerminal( code );
  }

  public static String describe( int code )
  {
    return StatusCodes.describe( code );
  }
}
