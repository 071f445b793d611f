package prirono.syncexec2;

/**
 * Failure codes of operations, in the range of the final status codes.
 */
public final class ErrorCodes
{
  private ErrorCodes() {}

  /**
   * No reply came within the time allowed.
   */
  public static final int REPLY_TIMEOUT = 40105;

  /**
   * The name and number of the code, e.g. "timeout(40105)".
   */
  public static String describe( int code )
  {
    return StatusCodes.describe( code );
  }
}
