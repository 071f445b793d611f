package prirono.syncexec2;

/**
 * One step of a shutdown, as handed to the handler that shuts down: the code and the reason.
 */
public final class ShutdownStep
{
  public final int code;
  public final Object reason;

  ShutdownStep( int code, Object reason )
  {
    this.code = code;
    this.reason = reason;
  }

  @Override
  public String toString()
  {
    return "ShutdownStep(" + StatusCodes.describe( code ) + ": " + reason + ")";
  }
}
